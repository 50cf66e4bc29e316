/*
 * Deprecated wrapper over ImageDownloader that keeps decoded bitmaps in a process-wide map keyed
 * by image link. Both insert methods only request a download. getBitmap serves from the map;
 * otherwise it decodes the downloader's local file, optionally scales it and caches the result.
 * getFile and getImageLocalLink only expose the downloaded file.
 */
package com.fenriria.database

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.fenriria.services.ImageDownloader
import com.fenriria.utils.extensions.isTablet
import timber.log.Timber
import java.io.File

@Deprecated(message = "Use ImageDownloader instead. This class will be removed in the future")
object InMemoryCache {
    /**
     * Insertion-ordered map with no size limit; entries stay until other code removes them.
     */
    val urlToBitmapCache: MutableMap<String, Bitmap> = LinkedHashMap()

    fun insertImage(imageLink: String, context: Context) {
        val imageDownloader = ImageDownloader.getInstance(context.applicationContext)
        imageDownloader.downloadImage(imageLink)

    }


    fun insertImageCO(imageLink: String, context: Context) {
        val imageDownloader = ImageDownloader.getInstance(context.applicationContext)
        imageDownloader.downloadImage(imageLink)

    }

    fun getBitmap(imageLink: String, context: Context, scale: Boolean = true): Bitmap? {
        // Check if the bitmap is already in memory
        if (urlToBitmapCache.containsKey(imageLink)) {
            // A cached entry is returned as stored, even if it was cached unscaled and scale is
            // now true.
            return urlToBitmapCache[imageLink]

        } else {
            // If not in memory, load it from disk if it exists
            val imageDownloader = ImageDownloader.getInstance(context.applicationContext)
            val imageFile = imageDownloader.getFileSync(imageLink)
            if (imageFile != null) {
                try {
                    // Smaller size on tablets
                    var imageSize = 80
                    // Tablets get 40 px and other devices 80 px, so a scaled bitmap is 40x40 or
                    // 80x80.
                    if (isTablet(context)) {
                        imageSize = 40

                    }

                    // A failed decode (null) throws at a !! below; the catch requests a fresh
                    // download and returns null.
                    var bitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
                    if (scale) {
                        //  Create new bitmap with specified size
                        bitmap = Bitmap.createScaledBitmap(bitmap!!, imageSize, imageSize, true)
                    }

                    // Save it to memory

                    urlToBitmapCache[imageLink] = bitmap!!



                    return bitmap
                } catch (e: Exception) {
                    Timber.e("InMemoryCache", "getBitmap: $e")
                    insertImage(imageLink, context)
                    return null
                }
            }

        }
        // Reached when the downloader has no local file; no download is requested in that case.
        return null

    }

    fun getFile(imageLink: String, context: Context): File? {

        val imageDownloader = ImageDownloader.getInstance(context.applicationContext)
        val imageFile = imageDownloader.getFileSync(imageLink)
        return imageFile

    }


    fun getImageLocalLink(imageLink: String, context: Context): String? {
        val imageFile = getFile(imageLink, context)
        // Null when the image has no local file yet.
        return imageFile?.absolutePath
    }


}
