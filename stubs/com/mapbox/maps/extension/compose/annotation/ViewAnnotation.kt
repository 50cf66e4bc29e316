// Stand-in for the Mapbox Compose view annotation: shows its content at the options' point.
package com.mapbox.maps.extension.compose.annotation

import androidx.compose.runtime.Composable
import com.mapbox.geojson.Point
import com.mapbox.maps.ViewAnnotationAnchor
import com.mapbox.maps.ViewAnnotationOptions
import com.mapbox.maps.extension.compose.MapPlaced

@Composable
fun ViewAnnotation(options: ViewAnnotationOptions, content: @Composable () -> Unit) {
    val point = options.geometry as? Point ?: return
    MapPlaced(point, anchorTop = options.variableAnchors.firstOrNull()?.anchor == ViewAnnotationAnchor.TOP, content)
}
