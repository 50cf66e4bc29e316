package com.fenriria.ui.map

import com.fenriria.database.models.ItemsSchemasModel

// Checkbox callback that toggles the given item, ignoring the checked state
class ItemToggleCallback(
    private val onToggle: (ItemsSchemasModel) -> Unit,
    private val item: ItemsSchemasModel
) : (Boolean) -> Unit {
    /**
     * The checked value is dropped, so two calls flip the item twice.
     */
    override fun invoke(checked: Boolean) {
        onToggle(item)
    }
}
