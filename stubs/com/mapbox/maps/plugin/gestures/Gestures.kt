// Stand-in for the Mapbox gestures plugin: records its settings and map click listeners; the map
// stand-in fires the listeners on a tap (in order, until one returns true).
package com.mapbox.maps.plugin.gestures

import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.plugin.gestures.generated.GesturesSettings

fun interface OnMapClickListener {
    fun onMapClick(point: Point): Boolean
}

class GesturesPlugin internal constructor() {
    var settings: GesturesSettings = GesturesSettings {}
    val mapClickListeners = mutableListOf<OnMapClickListener>()

    fun addOnMapClickListener(listener: OnMapClickListener) {
        mapClickListeners += listener
    }

    fun dispatchMapClick(point: Point): Boolean = mapClickListeners.toList().any { it.onMapClick(point) }
}

val MapView.gestures: GesturesPlugin get() = gesturesPlugin

fun MapboxMap.addOnMapClickListener(listener: OnMapClickListener) = mapView.gestures.addOnMapClickListener(listener)
