/*
 * Three alternative shapes for item lists: one flat list, titled sections, or lists keyed by
 * string.
 */
package com.fenriria.ui.items

sealed class GroupedItemsState {
    data class OneList(val list: List<ItemFinalizedWithTableCell>) : GroupedItemsState()
    data class CollapsedIntoSections(val data: List<GroupSectionData>) : GroupedItemsState()
    data class BySchemaName(val map: Map<String, List<ItemFinalizedWithTableCell>>) :
        GroupedItemsState()
}
