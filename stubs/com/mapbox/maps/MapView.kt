// Stand-in for Mapbox Maps MapView/MapboxMap: no rendering engine; holds the style, the camera (from
// its viewport state), the plugins that record what they are given, and a linear lon/lat projection.
package com.mapbox.maps

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.compose.animation.viewport.MapViewportState
import com.mapbox.maps.plugin.annotation.AnnotationPlugin
import com.mapbox.maps.plugin.gestures.GesturesPlugin
import com.mapbox.maps.plugin.locationcomponent.LocationComponentPlugin
import kotlin.math.pow

@RequiresOptIn
annotation class MapboxExperimental

class MapView internal constructor(internal val viewport: MapViewportState) {
    val mapboxMap = MapboxMap(this)
    internal var styleUri: String? by mutableStateOf(null)
    internal val gesturesPlugin = GesturesPlugin()
    internal val locationPlugin = LocationComponentPlugin()
    internal val annotationPlugin = AnnotationPlugin()
}

class MapboxMap internal constructor(internal val mapView: MapView) {
    val cameraState: CameraState
        get() = mapView.viewport.cameraState ?: CameraState(Point.fromLngLat(0.0, 0.0), 0.0)

    // Pixels per degree: the world is 256 dp wide at zoom 0, doubling per zoom level; same scale for lat and lon.
    internal fun pixelsPerDegree(density: Float) = 256.0 * 2.0.pow(cameraState.zoom) / 360.0 * density

    internal fun pixelFor(point: Point, width: Int, height: Int, density: Float): Offset {
        val c = cameraState.center
        val s = pixelsPerDegree(density)
        return Offset(
            (width / 2 + (point.longitude() - c.longitude()) * s).toFloat(),
            (height / 2 - (point.latitude() - c.latitude()) * s).toFloat()
        )
    }

    internal fun coordinateFor(pixel: Offset, width: Int, height: Int, density: Float): Point {
        val c = cameraState.center
        val s = pixelsPerDegree(density)
        return Point.fromLngLat(
            c.longitude() + (pixel.x - width / 2) / s,
            c.latitude() - (pixel.y - height / 2) / s
        )
    }

    // Moves a point by a pixel delta (used for camera pans and annotation drags).
    internal fun shift(point: Point, dx: Float, dy: Float, density: Float): Point {
        val s = pixelsPerDegree(density)
        return Point.fromLngLat(point.longitude() + dx / s, (point.latitude() - dy / s).coerceIn(-85.0, 85.0))
    }
}
