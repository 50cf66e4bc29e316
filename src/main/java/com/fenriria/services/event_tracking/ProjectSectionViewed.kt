/*
 * Passes InAppEvent a name built from the project and section ids, ending in "viewed".
 */
package com.fenriria.services.event_tracking

data class ProjectSectionViewed(
    val projectId: String,
    val sectionId: String
) : InAppEvent("project[$projectId].section[$sectionId].viewed")
