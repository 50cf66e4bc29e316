/*
 * Passes InAppEvent a name that nests the section id under the project's bookmarks.
 */
package com.fenriria.services.event_tracking

data class ProjectSectionBookmarkClicked(
    val projectId: String,
    val sectionId: String
) : InAppEvent("project[$projectId].bookmarks.section[$sectionId].clicked")
