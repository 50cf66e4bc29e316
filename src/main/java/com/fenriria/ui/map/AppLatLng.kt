/*
 * Holds a latitude/longitude pair that can pass through Android parcels and be turned into a
 * Mapbox point.
 */
package com.fenriria.ui.map

import android.os.Parcel
import android.os.Parcelable
import com.mapbox.geojson.Point

data class AppLatLng(
    val latitude: Double,
    val longitude: Double,
) : Parcelable {

    fun toMapboxPoint(): Point {
        // Mapbox points take longitude first, so the fields are swapped here.
        return Point.fromLngLat(longitude, latitude)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
    }

    companion object CREATOR : Parcelable.Creator<AppLatLng> {
        override fun createFromParcel(parcel: Parcel): AppLatLng {
            // Reads in writeToParcel's order: latitude, then longitude.
            return AppLatLng(parcel.readDouble(), parcel.readDouble())
        }

        override fun newArray(size: Int): Array<AppLatLng?> {
            return arrayOfNulls(size)
        }
    }
}
