/*
 * Sends a receipt to the saveReceipt callable Cloud Function, together with the signed-in user's
 * uid, the platform and the current time. The receipt may be a JSON string or a String-keyed map.
 * Both public overloads delegate to one private suspend call, which reports any thrown error to
 * Crashlytics and returns it as Result.failure instead of rethrowing.
 */
package com.fenriria.services

import com.google.firebase.auth.ktx.auth
import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase
import com.fenriria.utils.extensions.sendToCrashlytics

import kotlinx.coroutines.tasks.await

import timber.log.Timber

object ReceiptHelper {

    private suspend fun saveReceiptInternal(receipt: Any?): Result<Unit> {
        try {
            val functions = Firebase.functions
            val saveReceiptFunction = functions.getHttpsCallable("saveReceipt")

            // With no signed-in user this throws, which ends in the failure path below.
            val mUser = Firebase.auth.currentUser!!
            val data = mapOf(
                "uid" to mUser.uid,
                "platform" to "android",
                "receipt" to receipt,
                "timestamp" to System.currentTimeMillis(),
            )

            val task = saveReceiptFunction
                .call(data)
                .await()
            Timber.tag("ReceiptHelper").e("Result: ${task.data}")
            return Result.success(Unit)
        } catch (ex: Throwable) {
            ex.sendToCrashlytics("Error calling [saveReceipt] Cloud Function")
            return Result.failure(ex)
        }
    }

    suspend fun saveReceipt(receiptJson: String): Result<Unit> {
        return saveReceiptInternal(receiptJson)
    }
    suspend fun saveReceipt(receiptData: Map<String, Any?>): Result<Unit> {
        return saveReceiptInternal(receiptData)
    }
}
