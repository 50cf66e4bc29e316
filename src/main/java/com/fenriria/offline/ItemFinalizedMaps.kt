/*
 * Carries a reduced set of item fields: identity, coordinates, icon and callout label.
 */
package com.fenriria.offline

data class ItemFinalizedMaps(
    val id: String,
    val category: String,
    val firstLabel: String,
    val iconUrl: String,
    val lastUpdated: String,
    val lat: Double,
    val lng: Double,
    val mapCalloutLabel: String
)
