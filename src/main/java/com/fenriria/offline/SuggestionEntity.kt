/*
 * A Room table row keyed by id, holding category and suggestionJson text, all defaulting to empty
 * strings.
 */
package com.fenriria.offline

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class SuggestionEntity (
    @PrimaryKey
    var id : String ="",
    var category: String="",
    var suggestionJson: String=""
)
