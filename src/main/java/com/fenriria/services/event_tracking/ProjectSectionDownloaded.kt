/*
 * Passes InAppEvent a name built from the project and section ids, ending in "downloaded".
 */
package com.fenriria.services.event_tracking

data class ProjectSectionDownloaded(
    val projectId: String,
    val sectionId: String
) : InAppEvent("project[$projectId].section[$sectionId].downloaded")
