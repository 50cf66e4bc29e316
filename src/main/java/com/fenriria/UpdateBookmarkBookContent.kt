/*
 * For each bookmark id, compares getContentModelLastUpdated with the saved model's lastUpdated.
 * When they differ, it stores the model fetched again by getContentModel.
 */
package com.fenriria

import com.fenriria.ui.library.getContentModel
import timber.log.Timber

internal suspend fun App.updateBookmarkBookContent(bookmarkIds: Set<String>?) {
    val ids = bookmarkIds ?: return
    ids.forEach { id ->
        val savedModel = dbHelper.contentDao().getContentModel(id) ?: return@forEach
        val lastUpdated = getContentModelLastUpdated(id)

        // A null current value never triggers a refresh.
        if (lastUpdated != null && lastUpdated != savedModel.lastUpdated) {
            Timber.e("updateBookmarkBookContent: ${savedModel.title} has been updated")
            val model = getContentModel(id)
            model?.let { dbHelper.contentDao().insertCO(it.toContentEntity()) }
        }
    }
}
