/*
 * Event for clicking a link in a file; its string holds the file id and the URL.
 */
package com.fenriria.services.event_tracking

data class FileLinkClicked(val fileId: String, val url: String):InAppEvent("file[$fileId].link[$url].clicked")
