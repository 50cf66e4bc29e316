/*
 * Wraps what the content screen shows for one section, stored FileObj HTML or an external URL,
 * keyed by section id; getHtmlType turns either case into an HtmlContentType, cleansing URLs.
 */
package com.fenriria.ui.projects

import com.fenriria.database.models.FileObj
import com.fenriria.utils.extensions.cleanseUrl

sealed class FileObjContent(val id: String) {

    fun getHtmlType(): HtmlContentType {
        return when (this) {
            is HtmlObjContent -> {
                HtmlContentType.HtmlText(fileObj.html)
            }
            is UrlLinkContent -> {
                HtmlContentType.UrlLink(url.cleanseUrl(true))
            }
        }
    }

    data class HtmlObjContent(
        val fileObj: FileObj
    ) : FileObjContent(fileObj.id)

    data class UrlLinkContent(
        val url: String,
        val childId:String
    ) : FileObjContent(childId)
}
