// Stand-in for the Mapbox location component plugin: records the puck, enabled flag and bearing;
// it draws no puck.
package com.mapbox.maps.plugin.locationcomponent

import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.PuckBearing

sealed class LocationPuck

data class LocationPuck2D(val withBearing: Boolean) : LocationPuck()

fun createDefault2DPuck(withBearing: Boolean = false): LocationPuck2D = LocationPuck2D(withBearing)

class LocationComponentPlugin internal constructor() {
    var enabled = false
    var puckBearing = PuckBearing.HEADING
    var locationPuck: LocationPuck? = null
        private set

    fun setLocationPuck(puck: LocationPuck) {
        locationPuck = puck
    }
}

val MapView.location: LocationComponentPlugin get() = locationPlugin
