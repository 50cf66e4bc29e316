/*
 * Passes InAppEvent the name "project[id].viewed", built from the project id alone.
 */
package com.fenriria.services.event_tracking

data class ProjectViewed(val projectId: String) : InAppEvent("project[$projectId].viewed")
