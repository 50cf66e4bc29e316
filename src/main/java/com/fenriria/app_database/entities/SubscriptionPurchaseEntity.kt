/*
 * Records one purchase of a product identifier, checks validity against the device clock, maps the
 * purchase back to subscription plans via their identifier lists, and formats its dates for
 * display.
 */
package com.fenriria.app_database.entities

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class SubscriptionPurchaseEntity(

    val id: String = "",
    val projectId: String = "",
    val sectionId: String? = "",
    val productIdentifier: String = "",
    val purchaseDate: Long = 0L,
    val expirationDate: Long = 0L

){

    fun isValid(): Boolean {
        // Expiration is epoch milliseconds; a default of zero makes the purchase already invalid.
        return System.currentTimeMillis() < expirationDate
    }

    fun hasPurchasedAny(
        subscriptionMetadata: Collection<SubscriptionMetadata>,
        allSubscriptions: List<SubscriptionEntity>
    ): Boolean = subscriptionMetadata.any { hasPurchased(it, allSubscriptions) }

    private fun hasPurchased(
        sub: SubscriptionMetadata,
        allSubscriptions: List<SubscriptionEntity>
    ): Boolean {
        // Collects identifiers of every plan whose id equals the metadata id, so several plans
        // sharing an id all count; no match yields false.
        return allSubscriptions
            .filter { it.id == sub.id }
            .flatMap { it.productIdentifiers }
            .contains(productIdentifier)
    }


    /**
     * Gets the expiration date of this purchase in "dd-MMM-yyyy" format.
     */
    fun getExpirationDateString(): String =
        SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(Date(expirationDate))

    fun getExpirationDateDDMMYYYY(): String =
        SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(Date(expirationDate))

    fun getPurchaseDateString(): String =
        SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(Date(purchaseDate))

}
