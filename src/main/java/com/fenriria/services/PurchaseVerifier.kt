/*
 * Verifies a store purchase through the verifyPurchaseFromGoogleApi callable Cloud Function,
 * sending the app's package name with the given product id and token. The response's nested "data"
 * map is parsed into start and expiry times. The same map, reduced to its String keys, is passed
 * to ReceiptHelper for saving.
 */
package com.fenriria.services

import android.content.Context

import com.google.firebase.functions.FirebaseFunctions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

import timber.log.Timber

class PurchaseVerifier(private val applicationContext: Context) {

    suspend fun verifyPurchase(
        productId: String?,
        purchaseToken: String?,
    ): Result<PurchasedResultData> {
        try {
            val functions = FirebaseFunctions.getInstance()

            val verifyFuntion = functions.getHttpsCallable("verifyPurchaseFromGoogleApi")

            val data = mapOf(
                "packageName" to applicationContext.packageName,
                "productId" to productId,
                "token" to purchaseToken,
            )

            val task = verifyFuntion
                .call(data)
                .await()
            Timber.e("Result: ${task.data}, type: ${task.data?.javaClass}")
            // These casts throw if the response or its "data" entry is not a map. The parse also
            // fails if the times are not strings, and the catch below turns any of these into
            // Result.failure.
            val result = task.data as Map<*, *>
            val resultData = result["data"] as Map<*, *>
            val expiryDetails = PurchasedResultData.fromMap(resultData)
            logPurchaseDateToUsersProfile(resultData)
            return Result.success(expiryDetails)
        } catch (ex: Exception) {
            Timber.e(ex, "Error calling verifyPurchaseFromGoogleApi")
            return Result.failure(ex)
        }
    }

    // Keeps only the String-keyed entries and saves them as a receipt in the background.
    private fun logPurchaseDateToUsersProfile(data: Map<*,*>) {
        val updateMap = data.entries
            .mapNotNull { (k, v) -> if (k is String) k to v else null }
            .toMap()
        // The save is launched without being awaited, so the returned Result does not depend on
        // whether the receipt save succeeds.
        CoroutineScope(Dispatchers.IO).launch {
            ReceiptHelper.saveReceipt(updateMap)
        }
    }
}
