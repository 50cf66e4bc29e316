/*
 * Wraps an ItemFinalized together with the table cell, action type, optional zoom and map style
 * that go with it, and re-exposes the item's fields as getters so callers can read them straight
 * off the wrapper.
 */
package com.fenriria.ui.items

import com.fenriria.database.models.TableCell
import com.fenriria.offline.ItemFinalized

data class ItemFinalizedWithTableCell(
    val item: ItemFinalized,
    val tableCell: TableCell,
    val itemActionType: ItemActionType,
    val defaultItemZoom: Double?,
    val itemMapStyle: String?,
) {
    /**
     * These getters have no backing field, so each access reads the wrapped item again, and as
     * class-body properties they take no part in equals, hashCode or copy.
     */
    val id get() = item.id
    val category get() = item.category
    val firstLabel get() = item.firstLabel
    val secondLabel get() = item.secondLabel
    val thirdLabel get() = item.thirdLabel
    val background get() = item.background
    val iconUrl get() = item.iconUrl
    val tags get() = item.tags
    val cellHeight get() = item.cellHeight
    val lastUpdated get() = item.lastUpdated
    val lat get() = item.lat
    val lng get() = item.lng
    val active get() = item.activeItem
    @Deprecated("Deprecated use defaultItemZoom instead", ReplaceWith("defaultItemZoom"))
    val nameOrTitle get() = item.nameOrTitle
    val activeItem get() = item.activeItem
    val firstLabelWithLocation get() = item.firstLabelWithLocation
    val secondLabelWithLocation get() = item.secondLabelWithLocation
    val thirdLabelWithLocation get() = item.thirdLabelWithLocation
    val distance get() = item.distance

    fun searchable(search: String) = item.searchable(search)
}
