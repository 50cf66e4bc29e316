/*
 * Holds a purchase's start and expiry times as strings; fromMap throws if either key is missing or
 * not a String.
 */
package com.fenriria.services

data class PurchasedResultData(
    val startTimeMillis: String,
    val expiryTimeMillis: String
) {
    companion object {
        fun fromMap(map: Map<*, *>): PurchasedResultData {
            val startTimeMillis = map["startTimeMillis"] as String
            val expiryTimeMillis = map["expiryTimeMillis"] as String
            return PurchasedResultData(startTimeMillis, expiryTimeMillis)
        }
    }
}
