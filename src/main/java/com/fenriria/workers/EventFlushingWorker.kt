/*
 * Defines a WorkManager job that, once the device is online, flushes the tracked event logs on the
 * IO dispatcher. The outcome of that flush becomes the job's result, which WorkManager records.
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class EventFlushingWorker constructor(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams){

    companion object {
        /**
         * This is a getter, so each read builds a new request tagged for lookup or cancellation as
         * a group.
         */
        val request: OneTimeWorkRequest get() {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            return OneTimeWorkRequest.Builder(EventFlushingWorker::class.java)
                .setConstraints(constraints)
                .addTag("EventFlushingWorker")
                .build()
        }

    }

    override suspend fun doWork(): Result {
        // CoroutineWorker starts on Dispatchers.Default, so the flush is moved to IO for its
        // blocking work.
        return withContext(Dispatchers.IO) {
            val container = AppContainer(App.of(applicationContext))
            val result = container.eventTrackingManager.flushLogs()
            Timber.e("flushEvents result: $result")

            // A null exception in the Kotlin Result means the flush succeeded. Result.failure()
            // ends the work without a retry, unlike Result.retry().
            if (result.exceptionOrNull() == null){
                return@withContext Result.success()
            }else{
                return@withContext Result.failure()
            }
        }
    }

}
