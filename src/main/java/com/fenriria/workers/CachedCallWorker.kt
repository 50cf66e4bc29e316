/*
 * Defines a WorkManager job that waits for a network connection, then asks the cloud function
 * handler to send its cached calls and logs what came back.
 */
package com.fenriria.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkerParameters
import com.fenriria.App
import com.fenriria.di.AppContainer
import timber.log.Timber

class CachedCallWorker constructor(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams){

    companion object {
        /**
         * This is a getter, so each read builds a fresh request. The tag lets callers find or
         * cancel these jobs as a group.
         */
        val request: OneTimeWorkRequest get() {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            return OneTimeWorkRequest.Builder(CachedCallWorker::class.java)
                .setConstraints(constraints)
                .addTag("CachedCallWorker")
                .build()
        }

    }

    override suspend fun doWork(): Result {
        val container = AppContainer(App.of(applicationContext))
        val result = container.cloudFunctionHandler.sendCachedCalls()
        Timber.e("sendCachedCallsWithWorker: $result")

        // Success is returned whatever sendCachedCalls produced, so its outcome only reaches the
        // log.
        return Result.success()
    }

}
