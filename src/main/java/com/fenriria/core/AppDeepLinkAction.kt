package com.fenriria.core

import android.content.Context
import android.net.Uri
import android.os.Parcelable
import androidx.annotation.StringRes
import cafe.adriel.voyager.core.screen.Screen
import com.fenriria.database.R
import com.fenriria.ui.bookForm.FormScreen
import com.fenriria.ui.deeplinkfinder.DeepLinkFinderScreen
import com.fenriria.ui.items.ItemsDetailsScreen
import com.fenriria.ui.projects.TOCScreen
import kotlinx.parcelize.Parcelize

/**
 * The private constructor allows only the nested subtypes. The host is not one of their
 * constructor properties, so each subtype sets it again as a constant when it is recreated from a
 * parcel.
 */
sealed class AppDeepLinkAction private constructor(
    private val deepLinkHost: DeepLinkHost
) : Parcelable {
    @Parcelize
    data class Project(val projectId: String) : AppDeepLinkAction(DeepLinkHost.PROJECT)

    /**
     * This shares the PROJECT host with Project, so fromUri can only tell the two apart by path
     * length: one segment gives Project and two give ProjectSection.
     */
    @Parcelize
    data class ProjectSection(
        val projectId: String,
        val sectionId: String
    ) : AppDeepLinkAction(DeepLinkHost.PROJECT)

    @Parcelize
    data class File(val fileId: String) : AppDeepLinkAction(DeepLinkHost.FILE)

    /**
     * The URI path puts schemaId before itemId, but ItemsDetailsScreen takes them in the opposite
     * order.
     */
    @Parcelize
    data class Item(
        val schemaId: String,
        val itemId: String
    ) : AppDeepLinkAction(DeepLinkHost.ITEM)

    @Parcelize
    data class Form(val formId: String) : AppDeepLinkAction(DeepLinkHost.FORM)

    fun toUri(context: Context): Uri {
        val scheme = context.getString(R.string.app_link_scheme)
        val host = context.getString(deepLinkHost.host)
        /**
         * Ids go in unencoded, so fromUri returns an equal action only while no id contains a
         * slash.
         */
        val path = when (val appLink = this) {
            is Project -> appLink.projectId
            is ProjectSection -> "${appLink.projectId}/${appLink.sectionId}"
            is File -> appLink.fileId
            is Item -> "${appLink.schemaId}/${appLink.itemId}"
            is Form -> appLink.formId
        }
        /**
         * For example, Item("s1", "i9") becomes <scheme>://<item host>/s1/i9, and fromUri reads
         * that back as two segments under ITEM.
         */
        return Uri.parse("$scheme://$host/$path")
    }

    fun getScreenToNavigateTo(): Screen = when (val appLink = this) {
        is Form -> FormScreen(appLink.formId)
        is Item -> ItemsDetailsScreen(appLink.itemId, appLink.schemaId)
        is Project -> TOCScreen(appLink.projectId)
        else -> DeepLinkFinderScreen(this)
    }

    /**
     * This holds a resource id, not text, so callers resolve it with a Context each time.
     */
    enum class DeepLinkHost(@StringRes val host: Int) {
        PROJECT(R.string.deep_link_project_host),
        FILE(R.string.deep_link_file_host),
        FORM(R.string.deep_link_form_host),
        ITEM(R.string.deep_link_item_host)
    }

    companion object {
        fun fromUri(uri: Uri?, context: Context): AppDeepLinkAction? {
            val deepLinkHost = uri?.host ?: return null
            // Hosts are compared with resolved resource text, ignoring case as URI hosts do (the
            // content's report link writes "Form"), so the first matching entry wins.
            val linkHost = DeepLinkHost.entries.firstOrNull {
                context.getString(it.host).equals(deepLinkHost, ignoreCase = true)
            } ?: return null
            // If the path is null or empty, every branch below returns null.
            val pathSegments = uri.pathSegments ?: emptyList()
            return when (linkHost) {
                // Three or more segments, such as p1/s2/x, match no action and return null.
                DeepLinkHost.PROJECT -> when (pathSegments.size) {
                    1 -> Project(pathSegments[0])
                    2 -> ProjectSection(pathSegments[0], pathSegments[1])
                    else -> null
                }

                DeepLinkHost.FILE -> if (pathSegments.size == 1) File(pathSegments[0]) else null
                DeepLinkHost.ITEM -> if (pathSegments.size == 2) Item(pathSegments[0], pathSegments[1]) else null
                DeepLinkHost.FORM -> if (pathSegments.size == 1) Form(pathSegments[0]) else null
            }
        }
    }
}
