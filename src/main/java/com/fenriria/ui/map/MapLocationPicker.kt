/*
 * Shows a Mapbox map centred on a given point with an optional draggable marker, and reports where
 * the marker is dropped. The camera is set once from the initial point and zoom. A one-time map
 * effect adds the marker, using a bitmap loaded from InMemoryCache by image link. When a drag
 * ends, the new coordinates are written to the shared selectedLat and selectedLon values first and
 * then passed to onLatLng.
 */
package com.fenriria.ui.map

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.fenriria.database.InMemoryCache
import com.fenriria.database.selectedLat
import com.fenriria.database.selectedLon
import com.mapbox.maps.extension.compose.MapEffect
import com.mapbox.maps.extension.compose.MapboxMap
import com.mapbox.maps.extension.compose.animation.viewport.MapViewportState
import com.mapbox.maps.extension.compose.style.MapStyle
import com.mapbox.maps.plugin.annotation.Annotation
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.maps.plugin.annotation.generated.OnPointAnnotationDragListener
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.createPointAnnotationManager

private const val DEFAULT_ZOOM_LEVEL = 11.0

@Composable
fun MapLocationPicker(
    mapType: String,
    imageLink:String,
    extra:Long,
    latLng: AppLatLng,
    zoom: Double? = null,
    onLatLng: (AppLatLng) -> Unit
) {
    val context = LocalContext.current
    val bitmap = InMemoryCache.getBitmap(imageLink,context)

    // remember has no keys, so the camera is set only from the first latLng and zoom; later
    // changes to either do not move the map.
    val mapViewportState = remember {
        MapViewportState().apply {
            setCameraOptions {
                center(latLng.toMapboxPoint())
                zoom(zoom)
            }
        }
    }
    MapboxMap(
        Modifier.fillMaxSize(),
        mapViewportState = mapViewportState,
        style = { MapStyle(mapType) },
    ) {
        // With a constant key, this block runs once for the composed map, using the bitmap
        // captured at that time; if it was null then, no marker is created.
        MapEffect(true) { mapView ->
            val annotationsManager = mapView.annotations.createPointAnnotationManager()
            if(bitmap!=null) {
                val pointAnnotationOptions: PointAnnotationOptions =
                    PointAnnotationOptions().withPoint(latLng.toMapboxPoint())
                        .withIconImage(bitmap)
                        .withDraggable(true)
                annotationsManager.create(pointAnnotationOptions)
            }
            // Only the drag-finished callback does work; start and in-progress drag events are
            // ignored.
            annotationsManager.addDragListener(object : OnPointAnnotationDragListener {
                override fun onAnnotationDragStarted(annotation: Annotation<*>) {
                }

                override fun onAnnotationDrag(annotation: Annotation<*>) {
                }

                override fun onAnnotationDragFinished(annotation: Annotation<*>) {
                    val geometry = annotation.geometry
                    // Only point geometries carry a single lat/lon pair, so other geometries are
                    // skipped and nothing is reported.
                    if (geometry is com.mapbox.geojson.Point) {
                        val position = AppLatLng(geometry.latitude(), geometry.longitude())
                        // The shared selected values are updated before onLatLng runs, so the
                        // callback can already read the new position from them.
                        selectedLat = position.latitude
                        selectedLon = position.longitude
                        onLatLng(position)
                    }
                }
            })

        }
    }
}
