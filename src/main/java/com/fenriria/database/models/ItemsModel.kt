/*
 * Holds one listing record with loosely typed fields that accept whatever type the database
 * stored. The nested location is converted on demand, and distance() measures miles between two
 * coordinate pairs using the angle helpers.
 */
package com.fenriria.database.models

import com.google.firebase.database.DataSnapshot
import com.fenriria.database.myLat
import com.fenriria.database.myLon

data class ItemsModel(
    val active: Any = true,
    val borough: Any? = null,
    val featured: Any? = null,
    val id: Any? = null,
    val lastUpdated: Any? = null,
    private val location: Any? = null,
    val coordinate: LocationsModel? = null,
    val name: String? = null,
    val title: String? = null,
    val phone_number: Any? = null,
    val website: Any? = null
) {
    /**
     * Being lateinit, reading snapshot before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var snapshot: DataSnapshot
    var key = ""
    var map: Map<String, Any> = mapOf()
    /**
     * Built once at construction from the current myLat, myLon and coordinate lat, so later
     * changes to them never update it.
     */
    var distance = "\n|$myLat | $myLon | ${coordinate?.lat} | "
        get() {
            return field
        }


    fun location(): LocationsModel? {
        // A String location yields null like a missing one; any other value must be a Map read by
        // keys lat and long, or the cast throws.
        return if(location == null) {
            null
        }
        else if(location is String) {
            null
        }
        else {
            var mp = location as Map<*, *>
            return LocationsModel(mp.get("lat"), mp.get("long"))
        }
    }

    fun getNameOrTitle(): String? {
        return name ?: title
    }

    // Great-circle distance between two points, in statute miles
    fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val theta = lon1 - lon2
        var dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + (Math.cos(deg2rad(lat1))
            * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta)))
        // Rounding can push the cosine just past ±1, where acos returns NaN, so it is clamped
        // first.
        dist = Math.acos(dist.coerceIn(-1.0, 1.0))
        dist = rad2deg(dist)
        // Arc degrees times 60 gives nautical miles, and 1.1515 converts to statute miles: 1
        // degree gives 60 × 1.1515 = 69.09 miles.
        return dist * 60 * 1.1515
    }

    fun deg2rad(deg: Double): Double {
        return deg * Math.PI / 180.0
    }

    fun rad2deg(rad: Double): Double {
        return rad * 180.0 / Math.PI
    }

}
