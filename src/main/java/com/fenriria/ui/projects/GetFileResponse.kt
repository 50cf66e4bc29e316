/*
 * Carries a file fetch result: status, optional timestamp, optional file.
 */
package com.fenriria.ui.projects

import com.fenriria.database.models.FileObj

data class GetFileResponse(
    val status: String = "",
    val lastUpdated: Long? = null,
    val file: FileObj? = null
)
