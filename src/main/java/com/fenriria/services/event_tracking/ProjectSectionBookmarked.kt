/*
 * Passes InAppEvent a name built from both ids, ending in "added" when bookmarked is true and
 * "removed" otherwise.
 */
package com.fenriria.services.event_tracking

data class ProjectSectionBookmarked(
    val projectId: String,
    val sectionId: String,
    val bookmarked: Boolean
) : InAppEvent("project[$projectId].section[$sectionId].bookmark.${if (bookmarked) "added" else "removed"}")
