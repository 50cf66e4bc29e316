// Stand-in for the Mapbox Maps Compose extension: MapboxMap draws a solid box in the style's colour
// with its annotations placed around the camera centre (linear lon/lat scale); a tap fires the map
// click listeners, a drag pans the camera when scrolling is enabled. MapEffect gets the MapView stand-in.
package com.mapbox.maps.extension.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.dp
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraChanged
import com.mapbox.maps.CameraChangedCallback
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.extension.compose.animation.viewport.MapViewportState
import com.mapbox.maps.extension.compose.style.styleColor
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation
import com.mapbox.maps.plugin.gestures.OnMapClickListener
import com.mapbox.maps.plugin.gestures.generated.GesturesSettings
import kotlinx.coroutines.CoroutineScope
import kotlin.math.roundToInt

internal val LocalMapView = staticCompositionLocalOf<MapView?> { null }

class MapEvents(val onCameraChanged: CameraChangedCallback? = null)

@Composable
fun MapboxMap(
    modifier: Modifier = Modifier,
    gesturesSettings: GesturesSettings = GesturesSettings {},
    mapViewportState: MapViewportState = remember { MapViewportState() },
    onMapClickListener: OnMapClickListener? = null,
    mapEvents: MapEvents? = null,
    style: @Composable () -> Unit = {},
    content: (@Composable () -> Unit)? = null,
) {
    val mapView = remember(mapViewportState) { MapView(mapViewportState) }
    mapView.gesturesPlugin.settings = gesturesSettings
    val clickListener by rememberUpdatedState(onMapClickListener)
    val events by rememberUpdatedState(mapEvents)
    LaunchedEffect(mapView) {
        snapshotFlow { mapView.mapboxMap.cameraState }.collect {
            events?.onCameraChanged?.run(CameraChanged(it, System.currentTimeMillis()))
        }
    }
    val pan = if (!gesturesSettings.scrollEnabled) Modifier else Modifier.pointerInput(mapView) {
        detectDragGestures { change, drag ->
            change.consume()
            val map = mapView.mapboxMap
            val center = map.shift(map.cameraState.center, -drag.x, -drag.y, density)
            mapViewportState.setCameraOptions(CameraOptions.Builder().center(center).build())
        }
    }
    Box(
        modifier
            .clipToBounds()
            .drawBehind { drawRect(styleColor(mapView.styleUri)) }
            .pointerInput(mapView) {
                detectTapGestures { offset ->
                    val point = mapView.mapboxMap.coordinateFor(offset, size.width, size.height, density)
                    if (clickListener?.onMapClick(point) != true) mapView.gesturesPlugin.dispatchMapClick(point)
                }
            }
            .then(pan)
    ) {
        CompositionLocalProvider(LocalMapView provides mapView) {
            style()
            content?.invoke()
            // Each managed annotation is drawn as the same dot, and its icon bitmap and text field
            // are ignored, whereas Mapbox renders the annotation's icon image and label.
            mapView.annotationPlugin.managers.forEach { manager ->
                manager.annotations.forEach { annotation ->
                    key(annotation.id) { ManagedMarker(mapView, annotation, manager.dragListeners) }
                }
            }
        }
    }
}

/** Runs [block] with the map-view stand-in when first composed and whenever [key1] changes. */
@Composable
fun MapEffect(key1: Any?, block: suspend CoroutineScope.(MapView) -> Unit) {
    val mapView = LocalMapView.current ?: return
    LaunchedEffect(key1, mapView) { block(mapView) }
}

/** Places [content] on the map at [point]: centred on it, or hanging below it when [anchorTop]. */
@Composable
internal fun MapPlaced(point: Point, anchorTop: Boolean = false, content: @Composable () -> Unit) {
    val mapView = LocalMapView.current ?: return
    Layout(content, Modifier.fillMaxSize()) { measurables, constraints ->
        val loose = constraints.copy(minWidth = 0, minHeight = 0)
        val placeables = measurables.map { it.measure(loose) }
        layout(constraints.maxWidth, constraints.maxHeight) {
            val at = mapView.mapboxMap.pixelFor(point, constraints.maxWidth, constraints.maxHeight, density)
            placeables.forEach {
                it.place(at.x.roundToInt() - it.width / 2, at.y.roundToInt() - if (anchorTop) 0 else it.height / 2)
            }
        }
    }
}

/** A solid marker dot. */
@Composable
internal fun MarkerDot(modifier: Modifier = Modifier, color: Color = Color(0xFFD32F2F)) {
    Box(modifier.size(14.dp).background(color, CircleShape))
}

@Composable
private fun ManagedMarker(
    mapView: MapView,
    annotation: PointAnnotation,
    dragListeners: List<com.mapbox.maps.plugin.annotation.generated.OnPointAnnotationDragListener>,
) {
    val drag = if (!annotation.isDraggable) Modifier else Modifier.pointerInput(annotation) {
        detectDragGestures(
            onDragStart = { dragListeners.forEach { l -> l.onAnnotationDragStarted(annotation) } },
            onDragEnd = { dragListeners.forEach { l -> l.onAnnotationDragFinished(annotation) } },
        ) { change, delta ->
            change.consume()
            annotation.point = mapView.mapboxMap.shift(annotation.point, delta.x, delta.y, density)
            dragListeners.forEach { l -> l.onAnnotationDrag(annotation) }
        }
    }
    MapPlaced(annotation.point) { MarkerDot(drag) }
}
