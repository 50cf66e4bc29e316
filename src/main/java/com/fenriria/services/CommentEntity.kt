/*
 * Room table row that stores one comment's JSON, keyed by id.
 */
package com.fenriria.services

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "comments")
data class CommentEntity (
    @PrimaryKey
    var id: String = "",
    var json: String
)
