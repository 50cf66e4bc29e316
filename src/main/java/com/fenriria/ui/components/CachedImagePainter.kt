/*
 * Compose helpers that resolve an image link through the app container's ImageDownloader.
 * rememberCacheImagePainter passes the value of rememberCachedImageUriState to a Coil request, so
 * the painter starts on the original link and switches to a local file path once one is found.
 * rememberBitmap gives a Bitmap that stays null until loaded, or for a null or blank link. Each
 * producer restarts when the link or the downloader changes.
 */
package com.fenriria.ui.components

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil3.compose.AsyncImagePainter
import coil3.compose.rememberAsyncImagePainter
import coil3.request.ImageRequest
import com.fenriria.core.LocalAppContainer
import com.fenriria.services.ImageDownloader

@Composable
fun rememberCacheImagePainter(
    imageLink: String?,
    scale: ContentScale = ContentScale.Fit
): AsyncImagePainter {

    // A null link becomes an empty string, so the helper sees a blank link and skips the
    // downloader lookup.
    val cachedUri = rememberCachedImageUriState(
        imageLink = imageLink.orEmpty()
    )
    val context = LocalContext.current
    return rememberAsyncImagePainter(
        model = ImageRequest.Builder(context)
            .data(cachedUri.value) // Local file path when cached, otherwise the original link
            .build(),
        contentScale = scale
    )
}


@Composable
fun rememberBitmap(imageLink: String?): State<Bitmap?> {

    val container = LocalAppContainer.current
    val imageDownloader = container.imageDownloader

    return produceState<Bitmap?>(initialValue = null, imageLink, imageDownloader) {
        if (imageLink.isNullOrBlank()) {
            value = null
        } else {
            value = imageDownloader.getOrDownloadBitmap(imageLink)
        }
    }
}

@Composable
private fun rememberCachedImageUriState(imageLink: String): State<String> {

    val container = LocalAppContainer.current
    val imageDownloader = container.imageDownloader

    // Starting from the link itself lets the first composition load the remote image before the
    // cache lookup finishes.
    return produceState(initialValue = imageLink, imageLink, imageDownloader) {
        if (imageLink.isBlank()) {
            value = imageLink
            return@produceState
        }

        val localFile = imageDownloader.getFile(imageLink)
        // Coil accepts file paths directly; without a cached file, fall back to the original link.
        value = localFile?.path ?: imageLink

    }
}
