/*
 * Defines a WorkManager job that, once the device has a network connection, downloads and saves a
 * list of image links. The list is handed over in the work's input data. getRequest packs the
 * links, and doWork unpacks them and passes each one to the image downloader.
 */
package com.fenriria.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkerParameters
import com.fenriria.App
import com.fenriria.di.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * workerParams is kept as a property so doWork can read the input data packed by getRequest.
 */
class ImageDownloadingWorker constructor(context: Context, val workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams){

    companion object {
        fun getRequest(imageLinks: List<String>) : OneTimeWorkRequest{
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // WorkManager caps the size of Data, so build() throws if a very long link list
            // exceeds it.
            val inputData = Data.Builder()
                .putStringArray("images", imageLinks.toTypedArray())
                .build()

            return OneTimeWorkRequest.Builder(ImageDownloadingWorker::class.java)
                .setConstraints(constraints)
                .setInputData(inputData)
                .addTag("ImageDownloadingWorker")
                .build()
        }

    }

    override suspend fun doWork(): Result {
        return withContext(Dispatchers.IO) {
            val container = AppContainer(App.of(applicationContext))
            // If the "images" key is missing, the array is empty and the job succeeds without
            // saving anything.
            val allImages = workerParams.inputData.getStringArray("images") ?: arrayOf()

            Timber.e("ImageDownloadingWorker: ${allImages.size}")

            // Links are saved one at a time, in list order, and any value saveImage returns is
            // ignored.
            allImages.forEach {
                container.imageDownloader.saveImage(it)
            }

            // Success is returned once the loop completes, regardless of what each save produced.
            return@withContext Result.success()
        }
    }

}
