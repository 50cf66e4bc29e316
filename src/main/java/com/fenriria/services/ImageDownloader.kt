/*
 * Downloads images from URLs into a cache subdirectory, names each file by a hash of its URL, and
 * returns them as files or decoded bitmaps. Callers either queue a URL through downloadImage,
 * whose single consumer coroutine runs saveImage for one URL at a time, or call saveImage, getFile
 * or getOrDownloadBitmap directly. Lookups scan the directory for a name whose part before the
 * first dot equals the URL hash.
 */
package com.fenriria.services

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.fenriria.database.InMemoryCache
import com.fenriria.utils.Either
import com.fenriria.utils.extensions.isTablet
import java.io.File
import java.net.URL
import kotlin.io.copyTo
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * The hash is widened to Long before negating so Int.MIN_VALUE stays positive; for example, a hash
 * of -5 gives "img-5".
 */
fun String.toHash(): String {
    val hashCode = this.hashCode().toLong()
    val positiveHashCode = if (hashCode < 0) -hashCode else hashCode
    return "img-$positiveHashCode"
}

private const val DOWNLOAD_IMAGE_MAX_CALL_COUNT = 5

class ImageDownloader private constructor(private val applicationContext: Context) {
    companion object {
        private var instance: ImageDownloader? = null

        /**
         * A new instance, with empty counters and its own queue, is built whenever the given
         * context differs from the stored one.
         */
        fun getInstance(context: Context): ImageDownloader {
            if(instance == null || instance?.applicationContext != context) {
                instance = ImageDownloader(context)
            }
            return instance!!
        }
    }

    /**
     * Keyed by the first nine stack frames joined with the URL, so it counts how often each call
     * path requested that image.
     */
    private val traceToCount = mutableMapOf<String, Int>()
    /**
     * On Main.immediate, the queue loop and the sends run on the main thread, while saveImage
     * moves its own work to the IO dispatcher.
     */
    private val scope = CoroutineScope(Dispatchers.Main.immediate)

    private val imagesDir: File by lazy {
        applicationContext.cacheDir.resolve("downloadedImages").apply {
            if (!exists())
                mkdirs()
        }
    }

    /**
     * Its capacity is unlimited, so send never suspends waiting for room.
     */
    private val downloadQueue = Channel<String>(Channel.UNLIMITED)

    init {
        // The loop suspends on each saveImage before taking the next URL, so queued downloads run
        // one after another, and a failure is only logged.
        scope.launch {
            for (imageUrl in downloadQueue) {
                when (val result = saveImage(imageUrl)) {
                    is Either.Left -> {
                        Timber.e("Failed to download image: ${result.value}")
                    }

                    is Either.Right -> {
                        // Successfully downloaded and saved image
                    }
                }
            }
        }
    }

    private val tempLinkToCallCache: MutableMap<String, Int> = mutableMapOf()

    // Limits how many times the same link may be queued for download
    private fun isCalledBefore(imageLink: String): Boolean {
        (tempLinkToCallCache[imageLink] ?: 0).let {
            // Counts start at 0, so calls one to six for a link return false and leave the count
            // at 6; the seventh call and every later one return true.
            if (it > DOWNLOAD_IMAGE_MAX_CALL_COUNT)
                return true

            tempLinkToCallCache[imageLink] = it + 1
        }

        return false
    }


    fun downloadImage(imageUrl: String) {
        if (imageUrl.isEmpty()) return
        if (isCalledBefore(imageUrl)) return
        // Counts and logs the call path requesting this image
        val callPath = Thread.currentThread().stackTrace.take(9).joinToString("->") { "${it.methodName}(${it.fileName}:${it.lineNumber})-${imageUrl}" }
        traceToCount[callPath] = (traceToCount[callPath] ?: 0).plus(1)
        Timber.e("$callPath : ${traceToCount[callPath].toString()}")

        scope.launch {
            downloadQueue.send(imageUrl)
        }
    }

    suspend fun saveImage(imageUrl: String): Either<Exception, File> {
        return withContext(Dispatchers.IO) {
            try {
                // With the default strategy, a missing file makes getFile also queue this URL
                // before the download below begins.
                getFile(imageUrl)?.let { existingFile ->
                    Timber.e("File exists")
                    return@withContext Either.right(existingFile)
                } ?: run { Timber.e("File does not exist, downloading...") }

                val fileHash = getFileHash(imageUrl)
                val tempFileHash = getTempFileHash(imageUrl)
                // The body is first written under a "-temp" name, whose part before the dot never
                // equals the final hash, so lookups never match a partly written file. The temp
                // file is deleted only after the copy to the final name.
                val conn = URL(imageUrl).openConnection()
                conn.connect()
                val inputStream = conn.getInputStream()

                val extension = getExtensions(conn.contentType)
                val tempFile = File(imagesDir, "$tempFileHash.$extension")
                inputStream.use { input -> tempFile.outputStream().use { output -> input.copyTo(output) } }

                val finalFile = File(imagesDir, "$fileHash.$extension")
                tempFile.copyTo(finalFile, overwrite = true)
                tempFile.delete()

                Either.right(finalFile)
            } catch (e: Exception) {
                Timber.e(e)
                Either.left(e)
            }
        }
    }

    private fun getFileHash(imageLink: String): String =
        imageLink.toHash()

    private fun getTempFileHash(imageLink: String): String =
        "${getFileHash(imageLink)}-temp"

    private fun getExtensions(contentType: String?): String {
        // Unknown types and a null content type both map to ".bin".
        return when (contentType) {
            "image/webp" -> ".webp"
            "image/jpeg" -> ".jpg"
            "image/jpg" -> ".jpg"
            "image/png" -> ".png"
            "image/gif" -> ".gif"
            else -> {
                ".bin"
            }
        }
    }

    private fun fileExists(imageUrl: String): Boolean {
        // Matches the name before its extension, so a temp file or a longer hash does not count.
        imagesDir.listFiles()?.forEach { file ->
            if (file.name.substringBefore(".") == imageUrl.toHash()) {
                return true
            }
        }
        return false
    }

    suspend fun getFile(
        imageUrl: String,
        imageFetchStrategy: ImageFetchStrategy = ImageFetchStrategy.addToQueueIfNotDownloaded
    ): File? = withContext(Dispatchers.IO) {
        // An existing file always wins, and the strategy only decides what happens when no file is
        // found.
        if (fileExists(imageUrl)) {
            return@withContext getFileSync(imageUrl)
        }
        when (imageFetchStrategy) {
            ImageFetchStrategy.addToQueueIfNotDownloaded -> {
                downloadImage(imageUrl)
                return@withContext null
            }
            ImageFetchStrategy.forceDownload -> {
                // Downloads inline on the caller's coroutine instead of through the queue.
                return@withContext saveImage(imageUrl).getData()
            }
            ImageFetchStrategy.doNothing -> {
                return@withContext null
            }
        }
    }

    suspend fun getOrDownloadBitmap(imageLink: String, cachedInMemory: Boolean = true, scale: Boolean = true): Bitmap? {
        // The memory cache is keyed only by link, so a later call with different scale or cache
        // flags still gets whatever bitmap was stored first.
        if (InMemoryCache.urlToBitmapCache.containsKey(imageLink)) {
            return InMemoryCache.urlToBitmapCache[imageLink]
        }
        return withContext(Dispatchers.IO) {
            val file = getFile(
                imageUrl = imageLink,
                imageFetchStrategy = ImageFetchStrategy.forceDownload
            );
            file?.let {
                try {
                    // Scaled bitmaps are squares of 40 pixels on tablets and 80 pixels otherwise.
                    val scaleSize: Int = when (isTablet(applicationContext)) {
                        true -> 40
                        false -> 80
                    }

                    var bitmap = BitmapFactory.decodeFile(it.absolutePath)
                    if (scale) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, scaleSize, scaleSize, true)
                    }

                    if (cachedInMemory) {
                        InMemoryCache.urlToBitmapCache[imageLink] = bitmap
                    }
                    return@withContext bitmap
                } catch (e: Exception) {
                    // On a decode or scaling failure, the link is queued for another download and
                    // the method falls through to return null.
                    Timber.e("InMemoryCache","getBitmap: $e")
                    downloadImage(imageLink)
                }
            }
            return@withContext null
        }
    }

    /**
     * A blocking scan that does not switch dispatcher. It returns the first file whose name before
     * the first dot matches the hash, or null.
     */
    fun getFileSync(imageLink: String): File? {
        imagesDir.listFiles()?.forEach { file ->
            if (file.name.substringBefore(".") == imageLink.toHash()) {
                return file
            }
        }
        return null
    }
}
