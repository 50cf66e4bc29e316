// Stand-in for Mapbox GeoJSON: a point (longitude, latitude) and the geometry type it belongs to.
package com.mapbox.geojson

interface Geometry

class Point private constructor(private val lng: Double, private val lat: Double) : Geometry {
    fun longitude(): Double = lng
    fun latitude(): Double = lat

    override fun equals(other: Any?) = other is Point && other.lng == lng && other.lat == lat
    override fun hashCode() = 31 * lng.hashCode() + lat.hashCode()
    override fun toString() = "Point($lng, $lat)"

    companion object {
        @JvmStatic
        fun fromLngLat(longitude: Double, latitude: Double): Point = Point(longitude, latitude)
    }
}
