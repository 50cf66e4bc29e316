package com.fenriria.ui.projects

import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenriria.database.models.FileObj
import com.fenriria.services.FileData
import com.fenriria.services.event_tracking.EventTrackingManager
import kotlinx.coroutines.tasks.await
import timber.log.Timber

private const val TEMP_OFFLINE_CACHE_LIMIT = 100

suspend fun fetchAndCacheNewContent(
    fileData: FileData,
    cachedFileObj: FileObj?,
    fileObjDao: FileObjDao,
    saveFileMethod: SaveFileMethod,
    eventTrackingManager: EventTrackingManager,
): FileObj? {

    // Round-trips the header through Gson to get a plain Map the callable can serialise; null when
    // there is no default header.
    val childHeader = fileData.defaultChildHeader?.run {
        Gson().toJson(this).run {
            Gson().fromJson<Map<String, Any>>(
                this,
                object : TypeToken<Map<String, Any>>() {}.type
            )
        }
    }
    Timber.tag("ChildHeader").e("fetchAndCacheNewContent: %s", childHeader)
    val paramChild = hashMapOf(
        "projectId" to fileData.projectId,
        "fileId" to fileData.id,
        "version" to fileData.version,
        "defaultHeader" to childHeader
    )

    // Sent only when a cached copy exists, so the server can compare against that timestamp.
    cachedFileObj?.also {
        paramChild["lastUpdatedTimestamp"] = it.lastUpdated
    }

    return try {

        Firebase.functions
            .getHttpsCallable("getFile")
            .call(paramChild)
            .await().data
            .let { it ->
                Timber.tag("213123123").e("fetchAndCacheNewContent: %s", (it as HashMap<*, *>)["file"])
                // Turns the untyped callable result into GetFileResponse by going through JSON.
                Gson().fromJson(Gson().toJson(it), GetFileResponse::class.java)
            }.let { getFileResponse ->

                var newFileObj = getFileResponse.file

                // Bookmarking keeps any permanent-download flag from the cached copy.
                if (saveFileMethod == SaveFileMethod.Bookmark) {
                    newFileObj = newFileObj?.copy(
                        bookmarked = true,
                        bookmarkedDate = System.currentTimeMillis(),
                        permanentDownload = cachedFileObj?.permanentDownload  ?: false
                    )
                }

                if (saveFileMethod == SaveFileMethod.PermanentDownload) {

                    newFileObj?.also {
                        eventTrackingManager.trackProjectSectionDownloaded(
                            fileData.projectId,
                            newFileObj.id
                        )
                    }

                    // A permanent download keeps the cached bookmark state rather than clearing
                    // it.
                    newFileObj = newFileObj?.copy(
                        bookmarked = cachedFileObj?.bookmarked ?: false,
                        bookmarkedDate = cachedFileObj?.bookmarkedDate,
                        permanentDownload = true
                    )
                }

                if (saveFileMethod == SaveFileMethod.TemporaryDownload) {

                    // A temporary fetch never downgrades a cached permanent download.
                    newFileObj = if (cachedFileObj?.permanentDownload == true) {
                        newFileObj?.copy(
                            bookmarked = cachedFileObj.bookmarked,
                            bookmarkedDate = cachedFileObj.bookmarkedDate,
                            permanentDownload = true
                        )
                    } else {
                        newFileObj?.copy(
                            bookmarked = cachedFileObj?.bookmarked ?: false,
                            bookmarkedDate = cachedFileObj?.bookmarkedDate,
                            permanentDownload = false
                        )
                    }

                    // Removes at most one row per call before the insert. For example, at 100
                    // non-permanent rows the one with the oldest lastUpdated is deleted, then the
                    // new row is added.
                    if (fileObjDao.getTemporaryFileObjsCount() >= TEMP_OFFLINE_CACHE_LIMIT) {

                        Timber.e("112233", "fetchAndCacheNewContent: Deleting Oldest Temporary File")

                        fileObjDao.getOldestTemporaryFileObj()?.also { oldestFileObj ->
                            fileObjDao.deleteFileObj(oldestFileObj)
                        }
                    }

                }

                // Nothing is stored when the response carries no file.
                if (newFileObj == null) {
                    Timber.e(
                        "112233",
                        "getContent: FileData => ${getFileResponse.file}"
                    )
                    null
                } else {
                    fileObjDao.insertFileObj(newFileObj)
                    newFileObj
                }
            }
    } catch (e: Exception) {
        // Any failure, such as a network or cast error, yields null instead of throwing.
        Timber.e("112233", "getContent: Error $e")
        null
    }

}
