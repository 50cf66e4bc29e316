package com.fenriria.utils

/**
 * Great-circle distance between two points in statute miles, rounded to one decimal (e.g. 2.5).
 * Same formula as ItemsModel.distance.
 */
fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val theta = Math.toRadians(lon1 - lon2)
    val cos = Math.sin(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2)) +
        Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(theta)
    // Rounding can push cos just past 1 for equal points, which would make acos NaN.
    val miles = Math.toDegrees(Math.acos(cos.coerceIn(-1.0, 1.0))) * 60 * 1.1515
    return Math.round(miles * 10) / 10.0
}
