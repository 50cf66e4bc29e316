/*
 * Snapshot of the title, cover image and subscription IDs that the handler currently publishes.
 */
package com.fenriria.ui.subscription

data class CurrentSubscriptionModel(
    val name: String,
    val covertImage: String,
    val subscriptionIds: List<String>
)
