/*
 * Pairs a stored file with the id and name of its project.
 */
package com.fenriria.ui.storedBookmarkedContent

import com.fenriria.database.models.FileObj

data class FileObjWithBookInfo(
    val projectId: String,
    val projectName: String,
    val fileObj: FileObj
)
