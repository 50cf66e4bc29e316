/*
 * Describes one section of a project's metadata, giving its content type, whether it needs a
 * subscription, whether it is file-like, and text search over its title and tags.
 */
package com.fenriria.app_database.entities

import com.fenriria.database.models.BookModel
import com.fenriria.database.models.ISection

data class SectionMetadata(
    val id: String = "",
    val sectionId: String = "",
    val title: String = "",
    val type: String = "",
    val tags: String = "",
    val accessControl: String = ""
): ISection{
    override val contentType: BookModel.BookContentType
        get() {
           return getBookContentType(type)
        }

    val subscriptionRequired: Boolean
        get() = accessControl.equals("subscriptionRequired",
            ignoreCase = true)

    fun searchable(searchString: String): Boolean {
        // Case-insensitive substring match on title or tags; an empty search string matches every
        // section.
        return title.contains(searchString, ignoreCase = true) || tags!!.contains(
            searchString,
            ignoreCase = true
        )
    }

    fun isFileOrUrl(): Boolean {
        return type.equals("file", ignoreCase = true)
                || type.equals("general", ignoreCase = true) ||
                type.equals("url", ignoreCase = true)
    }

    // Matches either the section's own id or its section id
    override fun matchesSection(sectionId: String?): Boolean {
        if (sectionId == null) {
            return false
        }
        return sectionId == id || sectionId == this.sectionId
    }

}
