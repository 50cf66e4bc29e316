package com.fenriria.ui.items

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class ItemsPageItems1Content(private val items: List<Any?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the element, null included, is not an
        // ItemFinalizedWithTableCell.
        val item = items[index] as ItemFinalizedWithTableCell
        DisplayItem5(item = item)
    }
}
