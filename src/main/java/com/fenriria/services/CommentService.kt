/*
 * Reads the comments stored under one category and item in Firebase Realtime Database and turns
 * each child node into a PostCommentModel tagged with that node's key.
 */
package com.fenriria.services

import com.google.firebase.database.FirebaseDatabase
import com.fenriria.ui.items.PostCommentModel
import kotlinx.coroutines.tasks.await
import timber.log.Timber

class CommentService {

    suspend fun getComments(cat: String, id: String): List<PostCommentModel>? {
        val reference = FirebaseDatabase.getInstance().reference
            .child("itemComments").child(cat).child(id)

        return try {
            val snapshot = reference.get().await()

            mutableListOf<PostCommentModel>().apply {
                snapshot.children.forEach { child ->
                    val comment = child.getValue(PostCommentModel::class.java)
                    comment?.apply {
                        // The node key is copied into commentId because it is not part of the
                        // stored value, and children whose value is null are skipped.
                        commentId = child.key!!
                    }?.let {
                        add(it)
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure is logged and returns null, which the caller tells apart from having no
            // comments.
            Timber.e(e, "getComments: Failed to get comments")
            null
        }
    }
}
