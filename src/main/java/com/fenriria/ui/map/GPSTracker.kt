package com.fenriria.ui.map

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import timber.log.Timber

/**
 * Reads the device's last known position once, when built, from the enabled LocationManager
 * providers (the newest fix wins). Without a fix or the location permission, both read 0.0.
 */
class GPSTracker(context: Context) {
    private val location: Location? = lastKnownLocation(context)

    val latitude: Double get() = location?.latitude ?: 0.0
    val longitude: Double get() = location?.longitude ?: 0.0

    @SuppressLint("MissingPermission")
    private fun lastKnownLocation(context: Context): Location? {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        return try {
            manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            Timber.e(e, "No location permission")
            null
        }
    }
}
