/*
 * Turns a link string into one of a fixed set of link targets. It parses the string with
 * AppDeepLinkAction.fromUri and maps each recognized action onto the matching UrlType case. It
 * returns null when the link is not recognized or parsing throws.
 */
package com.fenriria.ui.projects

import android.content.Context
import android.net.Uri

import com.fenriria.core.AppDeepLinkAction

import timber.log.Timber

sealed class UrlType {
    data class ProjectUrl(val projectId: String) : UrlType()
    data class FolderUrl(val projectId: String, val sectionId: String) : UrlType()
    data class ItemUrl(val category: String, var itemId: String) : UrlType()
    data class FormUrl(val formId: String) : UrlType()
    data class FileUrl(val contentId: String, val projectId: String) : UrlType()
}

fun renderUrl(url: String, context: Context): UrlType? {
    return try {
        // File links are given an empty projectId, so callers cannot rely on FileUrl.projectId for
        // them.
        val deepLink = AppDeepLinkAction.fromUri(Uri.parse(url), context)
        deepLink?.let {
            when (it) {
                is AppDeepLinkAction.File -> UrlType.FileUrl(contentId = it.fileId, projectId = "")
                is AppDeepLinkAction.ProjectSection -> UrlType.FolderUrl(projectId = it.projectId, sectionId = it.sectionId)
                is AppDeepLinkAction.Form -> UrlType.FormUrl(formId = it.formId)
                is AppDeepLinkAction.Item -> UrlType.ItemUrl(category = it.schemaId, itemId = it.itemId)
                is AppDeepLinkAction.Project -> UrlType.ProjectUrl(projectId = it.projectId)
            }
        }
    } catch (e: Exception) {
        // Any exception from parsing or mapping is logged with the url and becomes null, the same
        // result as an unrecognized link.
        Timber.e(e, "Error parsing url: $url")
        null
    }
}
