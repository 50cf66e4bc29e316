/*
 * Formats a latitude/longitude pair as degrees and decimal minutes with N/S and E/W letters, using
 * Android's Location.convert. Any failure yields "--".
 */
package com.fenriria.utils

import android.location.Location

fun convertToDMS(latitude: Double, longitude: Double) : String{
    return try {
        val stringBuilder = StringBuilder()
        // convert latitude into degrees and minutes
        var latitudeDegrees: String = Location.convert(Math.abs(latitude), Location.FORMAT_MINUTES)
        val latitudeSplit = latitudeDegrees.split(":").toTypedArray()
        stringBuilder.append(latitudeSplit[0])
        stringBuilder.append("°")
        stringBuilder.append(latitudeSplit[1])
        stringBuilder.append("\'")
        if (latitude < 0) stringBuilder.append("S ") else stringBuilder.append("N ")
        stringBuilder.append(", ")

        // convert longitude into degrees and minutes
        var longitudeDegrees: String = Location.convert(Math.abs(longitude), Location.FORMAT_MINUTES)
        val longitudeSplit = longitudeDegrees.split(":").toTypedArray()
        stringBuilder.append(longitudeSplit[0])
        stringBuilder.append("°")
        stringBuilder.append(longitudeSplit[1])
        stringBuilder.append("\'")
        if (longitude < 0) stringBuilder.append("W ") else stringBuilder.append("E ")

        return stringBuilder.toString()

    } catch (e: Exception) {
        "--"
    }
}
