// Stand-in for Mapbox Maps: which bearing the location puck follows.
package com.mapbox.maps.plugin

enum class PuckBearing { HEADING, COURSE }
