/*
 * Refreshes the local cache of one item's comments from the comment service and shows that cache
 * as LiveData. fetchComments runs on an IO coroutine and writes rows through the post-comment DAO.
 * watchCommentsOffline reads rows for the same category and item id and turns each into a model,
 * so observers see the new comments once the fetch has written them.
 */
package com.fenriria.ui.items

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.fenriria.App
import com.fenriria.di.BaseViewModel
import com.fenriria.offline.PostCommentEntity
import com.fenriria.services.CommentService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PostCommentViewModel(val app: Application) : BaseViewModel(app) {

    private val commentsService: CommentService = appContainer.commentsService

    fun fetchComments(category: String, itemId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val dao = (app as App).dbHelper.postCommentDao()
            // A null result from the service ends the coroutine at once, leaving the table
            // untouched.
            val list = commentsService.getComments(category, itemId) ?: return@launch
            // Old rows are deleted only after the fetch succeeds, so a failed fetch leaves the
            // cached comments in place.
            dao.deletePreviousComments(category, itemId)
            list.forEach {
                // Each comment is stored as its full JSON beside its commentId.
                val pcDto = Gson().toJson(it)
                dao.insertCO(
                    PostCommentEntity(
                        category = category,
                        id = itemId,
                        commentId = it.commentId,
                        commentJson = pcDto
                    )
                )
            }
        }
    }

    fun watchCommentsOffline(category: String, itemId: String): LiveData<List<PostCommentModel>> {
        return (app as App).dbHelper.postCommentDao().getAllPostComments(itemId, category)
            .map {
                // Sorting ascending by createdOn and then reversing puts the newest first, e.g.
                // createdOn 1, 3, 2 becomes 3, 2, 1.
                it.map { entity ->
                    entity.toPostCommentModel()
                }.sortedBy { comment ->
                    comment.createdOn
                }.reversed()
            }
    }
}
