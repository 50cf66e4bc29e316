/*
 * Describes a subscription plan stored by Room, matching purchased product ids against its
 * identifier list and building instances from untyped maps through Gson.
 */
package com.fenriria.app_database.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.Gson
import com.fenriria.PurchasedProductDetails

@Entity
data class SubscriptionEntity(
    @PrimaryKey
    val id: String = "",
    val name: String = "",
    val price: String = "",
    val duration: String = "",
    val lastUpdated: Long = 0L,
    val marketingText: String = "",
    val productIdentifiers: List<String> = emptyList(),
    val status: String = ""
) {

    fun isPurchasedByUser(details: PurchasedProductDetails): Boolean {
        // Case-sensitive match of the purchase's productId against the plan's identifiers.
        return productIdentifiers.contains(details.productId)
    }


    fun isPermanent() : Boolean = duration.equals("permanent", ignoreCase = true)

    // An empty status counts as active
    val subscriptionActive: Boolean
        get() = status.isEmpty() || status.equals("active", ignoreCase = true)

    companion object {

        fun fromMap(subMap: Map<String, Any>): SubscriptionEntity {
            // Map keys must equal property names, since the map is encoded to JSON and decoded
            // back.
            return Gson().fromJson(Gson().toJson(subMap), SubscriptionEntity::class.java)
        }

    }
}
