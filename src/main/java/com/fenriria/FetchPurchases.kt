/*
 * Queries the billing client for subscription purchases on the IO dispatcher, logs each purchase's
 * raw JSON, and passes the list to updatePurchasesOnFirebase.
 */
package com.fenriria

import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryPurchasesAsync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

internal suspend fun App.fetchPurchases() {
    val result = withContext(Dispatchers.IO) {
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType("subs") // 仅查询订阅
                .build()
        )
    }

    val purchaseList = result.purchasesList
    Timber.e("Fetched purchases list: ${purchaseList.map { it.originalJson }}")

    // When the query returns no purchases, nothing is sent on.
    if (purchaseList.isNotEmpty()) {
        // 更新 Firebase 中的购买信息
        updatePurchasesOnFirebase(purchaseList)
    }
}
