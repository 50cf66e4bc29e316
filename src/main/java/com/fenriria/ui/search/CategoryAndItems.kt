/*
 * Groups finalized items under a category identifier and its display title.
 */
package com.fenriria.ui.search

import com.fenriria.offline.ItemFinalized

data class CategoryAndItems(
    val categoryId: String,
    val categoryTitle: String,
    val items: List<ItemFinalized>
)
