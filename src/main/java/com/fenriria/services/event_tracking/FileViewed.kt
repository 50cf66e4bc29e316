/*
 * Event for viewing a file; its string holds the file id.
 */
package com.fenriria.services.event_tracking

data class FileViewed(val fileId: String):InAppEvent("file[$fileId].viewed")
