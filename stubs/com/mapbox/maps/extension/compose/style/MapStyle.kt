// Stand-in for the Mapbox Compose style: records the style URI on the map; the map stand-in paints
// one solid colour per URI.
package com.mapbox.maps.extension.compose.style

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import com.mapbox.maps.extension.compose.LocalMapView

@Composable
fun MapStyle(style: String) {
    val mapView = LocalMapView.current ?: return
    SideEffect { mapView.styleUri = style }
}

private val knownStyleColors = mapOf(
    "mapbox://styles/mapbox/streets-v12" to Color(0xFFE8E4D8),
    "mapbox://styles/mapbox/satellite-v9" to Color(0xFF2F4A2C),
    "mapbox://styles/mapbox/satellite-streets-v12" to Color(0xFF4F5F3A),
)

/** Light grey before a style is set; a fixed colour for the stock styles; other URIs from their hash. */
internal fun styleColor(styleUri: String?): Color = when (styleUri) {
    null -> Color.LightGray
    else -> knownStyleColors[styleUri] ?: Color(0xFF000000 or (styleUri.hashCode().toLong() and 0xFFFFFF))
}
