/*
 * Pairs an item schema with an optional last value, null by default.
 */
package com.fenriria.services

import com.fenriria.database.models.ItemsSchemasModel

data class ItemDownloadBlock(
    val itemSchema: ItemsSchemasModel,
    val lastValue: String? = null
)
