/*
 * Describes one content section of a project, typed by BookContentType, with its version, update
 * time and an optional link or default child header.
 */
package com.fenriria.services

import com.fenriria.database.models.BookModel
import com.fenriria.database.models.DefaultChildHeader
import com.fenriria.database.models.ISection

data  class FileData(
    var id : String = "",
    var projectId: String = "",
    var sectionId: String,
    var title: String = "",
    var version: String = "default",
    var lastUpdatedTime: Long = 0L,
    var type: BookModel.BookContentType,

    var defaultChildHeader: DefaultChildHeader? = null,
    var linkedUrl: String? = null

): ISection {
    // Matches by either id or sectionId
    override fun matchesSection(sectionId: String?): Boolean {
        if (sectionId == null) return false
        // For example, a FileData with id "a" and sectionId "b" matches both "a" and "b", and
        // never matches null.
        return sectionId == this.id || sectionId == this.sectionId
    }

    override val contentType get() = type
}
