/*
 * Chooses what getFile does when the image is not on disk.
 */
package com.fenriria.services

enum class ImageFetchStrategy {
    addToQueueIfNotDownloaded, forceDownload, doNothing
}
