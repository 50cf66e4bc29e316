/*
 * Navigation screen that wraps Zoom_Image for one image link; the key includes the link, so
 * different images get distinct keys.
 */
package com.fenriria.ui.projects

import androidx.compose.runtime.Composable

import com.fenriria.core.navigation.NavScreen

import kotlinx.parcelize.Parcelize

@Parcelize
data class ZoomedImageScreen(val imageLink:String) : NavScreen {
    override val key: String
        get() = "zoomImage-$imageLink"

    @Composable
    override fun Content() {
        Zoom_Image(imageLink)
    }
}
