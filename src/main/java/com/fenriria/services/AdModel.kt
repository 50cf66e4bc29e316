/*
 * Ad record that Gson builds from stored JSON; the no-arg constructor gives defaults that stay in
 * place for fields missing from the JSON.
 */
package com.fenriria.services

import com.fenriria.database.models.TableCell
import com.fenriria.ui.projects.UpdatedBy

data class AdModel(
    val lastUpdated: Long,
    val lastUpdatedBy: UpdatedBy?,
    val tableCell: TableCell?,
    val createdOn: Long,
    val description: String,
    val html: String,
    val id: String,
    val title: String,
    val status: String,
    val linkedUrl: String
) {
    constructor(): this(
        0L, null, null, 0L, "", "", "", "", "", ""
    )

    /**
     * The match ignores case, so "Active" counts; any other status, including an empty one, is
     * inactive.
     */
    val isActive
        get() = status.equals("active", ignoreCase = true)
}
