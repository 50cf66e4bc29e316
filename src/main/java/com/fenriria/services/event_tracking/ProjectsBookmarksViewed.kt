/*
 * Passes InAppEvent "project[id].bookmarks.viewed", which has no section part, unlike the bookmark
 * click event.
 */
package com.fenriria.services.event_tracking

data class ProjectsBookmarksViewed(val projectId: String) : InAppEvent("project[$projectId].bookmarks.viewed")
