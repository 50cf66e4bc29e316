/*
 * Passes InAppEvent a name built from the project and section ids, ending in "clicked".
 */
package com.fenriria.services.event_tracking

data class ProjectSectionClicked(
    val projectId: String,
    val sectionId: String
) : InAppEvent("project[$projectId].section[$sectionId].clicked")
