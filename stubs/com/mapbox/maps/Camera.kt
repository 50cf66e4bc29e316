// Stand-in for Mapbox Maps camera types: options to set, the state kept, and its change event.
package com.mapbox.maps

import com.mapbox.geojson.Point

class CameraOptions private constructor(val center: Point?, val zoom: Double?) {
    class Builder {
        private var center: Point? = null
        private var zoom: Double? = null
        fun center(center: Point?) = apply { this.center = center }
        fun zoom(zoom: Double?) = apply { this.zoom = zoom }
        fun build() = CameraOptions(center, zoom)
    }
}

data class CameraState(val center: Point, val zoom: Double)

class CameraChanged(val cameraState: CameraState, val timestamp: Long)

fun interface CameraChangedCallback {
    fun run(cameraChanged: CameraChanged)
}
