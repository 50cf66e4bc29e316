/*
 * Sends the product id and the purchase token to purchaseVerifier.verifyPurchase and returns its
 * Result unchanged.
 */
package com.fenriria

import com.android.billingclient.api.Purchase
import com.fenriria.services.PurchasedResultData

internal suspend fun App.verifyNewPurchase(
    productId: String,
    purchase: Purchase
): Result<PurchasedResultData> {
    val verificationResponse: Result<PurchasedResultData> =
        purchaseVerifier.verifyPurchase(productId, purchase.purchaseToken)
    return verificationResponse


}
