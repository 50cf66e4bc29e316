/*
 * Room entity that stores one comment as a JSON string, keyed by commentId, which
 * toPostCommentModel parses back into a model.
 */
package com.fenriria.offline

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.Gson
import com.fenriria.ui.items.PostCommentModel

@Entity
data class PostCommentEntity(
    var category: String = "",
    var id: String = "",
    @PrimaryKey
    var commentId: String = "",
    var commentJson: String = "" // Store the complete comment as JSON
) {
    fun toPostCommentModel(): PostCommentModel {
        // A new Gson is built on every call, and nothing is cached between calls.
        return Gson().fromJson(commentJson, PostCommentModel::class.java)
    }
}
