/*
 * Pairs a section heading with the finalized items listed under it.
 */
package com.fenriria.ui.items

data class GroupSectionData(
    val text: String,
    val list: List<ItemFinalizedWithTableCell>
)
