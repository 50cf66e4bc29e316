/*
 * Coordinates read from Firebase; lat and long are untyped and null by default, and unknown keys
 * are ignored.
 */
package com.fenriria.database.models

import com.google.firebase.database.IgnoreExtraProperties

@IgnoreExtraProperties
data class LocationsModel(
    val lat: Any? = null,
    val long: Any? = null,
)
