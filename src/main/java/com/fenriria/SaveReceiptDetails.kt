/*
 * Hands a purchase's original JSON string to ReceiptHelper.saveReceipt, suspending until it
 * returns.
 */
package com.fenriria

import com.android.billingclient.api.Purchase
import com.fenriria.services.ReceiptHelper

internal suspend fun App.saveReceiptDetails(purchase: Purchase) {
    val purchaseDetails = purchase.originalJson
    ReceiptHelper.saveReceipt(purchaseDetails)
}
