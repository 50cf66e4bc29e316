/*
 * Queues callable Cloud Function requests in a local table and delivers them later. sendCall
 * stores the entity through the DAO, then enqueues a WorkManager request for CachedCallWorker.
 * sendCachedCalls reads every stored call, invokes each by its function name with its JSON body,
 * and deletes only those whose response map has status "ok". Failed or rejected calls stay stored
 * for a later pass.
 */
package com.fenriria.database

import android.content.Context
import androidx.work.WorkManager
import com.google.firebase.functions.FirebaseFunctions
import com.fenriria.app_database.dao.CachedFunctionCallDao
import com.fenriria.app_database.entities.CachedFunctionCallEntity
import com.fenriria.workers.CachedCallWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import timber.log.Timber

class CloudFunctionHandler(
    private val applicationContext: Context,
    private val cachedFunctionCallDao: CachedFunctionCallDao
) {

    suspend fun sendCachedCalls(): Result<Int> = withContext(Dispatchers.IO) {
        val pendingCalls = cachedFunctionCallDao.getAll()

        for (pendingCall in pendingCalls) {
            try {
                val functions = FirebaseFunctions.getInstance()
                val response = functions.getHttpsCallable(pendingCall.functionName)
                    .call(pendingCall.jsonBody)
                    .await()

                // A response whose data is not a map throws here; the catch logs it and the call
                // stays queued.
                val data = response?.data as Map<String, Any>
                if (data["status"] == "ok") {
                    cachedFunctionCallDao.delete(pendingCall)
                }
            } catch (e: Exception) {
                Timber.e(e, "Error sending cached function call")
            }
        }

        // The count covers all calls attempted, not only those delivered, and per-call failures
        // never make the Result a failure.
        return@withContext Result.success(pendingCalls.size)
    }

    fun sendCall(call: CachedFunctionCallEntity) {


        // send call to database
        try {
            cachedFunctionCallDao.insert(
                call
            )
            //schedule worker
            sendCachedCallsWithWorker()
        } catch (e: Exception) {
            Timber.e(e, "Error sending function call")

        }

    }

    fun sendCachedCallsWithWorker() {
        WorkManager.getInstance(applicationContext)
            .enqueue(CachedCallWorker.request)
    }
}
