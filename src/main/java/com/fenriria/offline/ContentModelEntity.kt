/*
 * Room row for the content_model table, keyed by the string id, with every column non-null and
 * dates, tags and type stored as plain strings.
 */
package com.fenriria.offline

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "content_model")
data class ContentModelEntity(
    @PrimaryKey
    var id: String,
    var body: String,
    var createdDate: String,
    var headerImageUrl: String,
    var lastUpdated: String,
    var showTitleOnTOC: Boolean,
    var showTitleOnHeader: Boolean,
    var tags: String,
    var title: String,
    var tocImageUrl: String,
    var type:String,
)
