/*
 * Inserts the book's entity when added is true, and otherwise deletes it from the content DAO by
 * its id as a string.
 */
package com.fenriria

import com.fenriria.database.models.ContentModel

internal suspend fun App.bookmarkBookInDb(
    added: Boolean,
    contentDetails: ContentModel
) {
    // 使用 toContentEntity() 扩展函数将 ContentModel 转换为 ContentModelEntity

    if (added) {
        dbHelper.contentDao().insertCO(contentDetails.toContentEntity())
    } else {
        dbHelper.contentDao().deleteById("${contentDetails.id}")
    }
}
