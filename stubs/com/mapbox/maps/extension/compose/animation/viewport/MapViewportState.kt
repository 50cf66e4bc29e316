// Stand-in for the Mapbox Compose viewport state: keeps the camera (centre, zoom); moves are instant.
package com.mapbox.maps.extension.compose.animation.viewport

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.CameraState

class MapViewportState {
    /** Null until a camera is set. */
    var cameraState: CameraState? by mutableStateOf(null)
        private set

    fun setCameraOptions(cameraOptions: CameraOptions) {
        val old = cameraState
        cameraState = CameraState(
            cameraOptions.center ?: old?.center ?: Point.fromLngLat(0.0, 0.0),
            cameraOptions.zoom ?: old?.zoom ?: 0.0,
        )
    }

    fun setCameraOptions(block: CameraOptions.Builder.() -> Unit) =
        setCameraOptions(CameraOptions.Builder().apply(block).build())

    fun easeTo(cameraOptions: CameraOptions) = setCameraOptions(cameraOptions)
}
