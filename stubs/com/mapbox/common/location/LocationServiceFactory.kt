// Stand-in for Mapbox Common location: a device location provider that records its request and
// delivers no fixes (the app reads locations through its own GPSTracker).
package com.mapbox.common.location

import com.mapbox.bindgen.Expected

class LocationProviderRequest

class LocationError(val message: String)

class DeviceLocationProvider internal constructor(val request: LocationProviderRequest?)

class LocationService internal constructor() {
    fun getDeviceLocationProvider(request: LocationProviderRequest?): Expected<LocationError, DeviceLocationProvider> =
        Expected.value(DeviceLocationProvider(request))
}

object LocationServiceFactory {
    private val service = LocationService()
    fun getOrCreate(): LocationService = service
}
