/*
 * Parcelable arguments naming the section (childId) and project to open, with an optional
 * deep-link item and search term.
 */
package com.fenriria.ui.projects

import android.os.Parcelable
import com.fenriria.core.AppDeepLinkAction
import kotlinx.parcelize.Parcelize

@Parcelize
data class ContentScreenArgs(val childId: String,
                             val projectId: String,
                             val fromItemLink:AppDeepLinkAction.Item? =null,
                             val searchTerm:String? = null
) : Parcelable
