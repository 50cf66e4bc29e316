/*
 * Defines a parcelable navigation screen that renders MapPage with an optional point, style and
 * zoom.
 */
package com.fenriria.ui.map

import androidx.compose.runtime.Composable
import com.fenriria.core.navigation.NavScreen
import kotlinx.parcelize.Parcelize

@Parcelize
data class MapPageScreen(
    val appLatLng: AppLatLng? = null,
    val itemsDetailsMapStyle: String? = null,
    val defaultZoom: Double? = null,
) : NavScreen {
    @Composable
    override fun Content() {
        MapPage(appLatLng, itemsDetailsMapStyle, defaultZoom)
    }

    /**
     * The key includes every field, and null fields appear as "null", as in
     * "MapPage-null-null-null".
     */
    override val key: String
        get() = "MapPage-${appLatLng?.toString()}-${itemsDetailsMapStyle}-${defaultZoom}"
}
