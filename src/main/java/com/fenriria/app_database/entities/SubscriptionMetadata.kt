/*
 * Holds a subscription id with its display position and section list.
 */
package com.fenriria.app_database.entities

data class SubscriptionMetadata(
    val id: String = "",
    val position: Int = 0,
    val sections: List<String> = emptyList(),
)
