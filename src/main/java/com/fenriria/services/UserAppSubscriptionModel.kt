/*
 * Holds a purchased product id and its expiry, built from a purchase entity; expired compares
 * expiresAt with the current epoch-millisecond clock on every read.
 */
package com.fenriria.services

import com.fenriria.app_database.entities.SubscriptionPurchaseEntity

data class UserAppSubscriptionModel(
    val productId: String = "",
    val expiresAt: Long = 0,
) {
    val expired get() = expiresAt < System.currentTimeMillis()

    companion object {
        fun fromSubscriptionPurchaseEntity(purchase: SubscriptionPurchaseEntity): UserAppSubscriptionModel {
            return UserAppSubscriptionModel(
                productId = purchase.productIdentifier,
                expiresAt = purchase.expirationDate
            )
        }
    }
}
