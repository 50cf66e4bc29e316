package com.fenriria.ui.map

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.fenriria.database.models.ItemsSchemasModel

/**
 * Wraps the content in a platform dialog; showSelected defaults to false, which both previews rely
 * on.
 */
@Composable
fun ItemSchemasFilterDialog(
    // Pre-filtered list of item schemas to show
    itemSchemasToFilter: List<ItemsSchemasModel>,
    // List of itemSchemaIds that are not checked
    excludedItemSchemaIds: List<String>,
    // Called when the user toggles a filter
    onToggle: (ItemsSchemasModel) -> Unit,
    // Called when the user requests to clear the filter
    onClearFilter: () -> Unit,
    // Called when the user requests to dismiss the dialog
    onDismissRequest: () -> Unit,
    showSelected: Boolean = false,
) {
    // A back press or outside tap only calls onDismissRequest; the caller must stop composing this
    // to close it.
    Dialog(onDismissRequest = onDismissRequest) {
        // Arguments are positional and showSelected comes before onClearFilter, so this order must
        // match the content's parameters.
        ItemSchemasFilterDialogContent(
            itemSchemasToFilter,
            excludedItemSchemaIds,
            onToggle,
            showSelected,
            onClearFilter,
            onDismissRequest
        )
    }
}

@Preview
@Composable
fun UncheckedItemsPreview() {
    Column(
        modifier = Modifier.height(500.dp)
    ) {
        //Preview items
        val itemSchemas = listOf(
            // Create sample ItemsSchemasModel instances for preview
            ItemsSchemasModel(name = "Item 1", id = "123"),
            ItemsSchemasModel(name = "Item 2", id = "124")
        )
        // One excluded id, versus none in AllCheckedItemsPreview, so the two previews differ only
        // here.
        val excludedIds =  listOf("123")
        ItemSchemasFilterDialog(
            itemSchemasToFilter = itemSchemas,
            excludedItemSchemaIds = excludedIds,
            onToggle = {},
            onClearFilter = {},
            onDismissRequest = {})
    }
}

@Preview
@Composable
fun AllCheckedItemsPreview() {
    Column(
        modifier = Modifier.height(500.dp)
    ) {
        //Preview items
        val itemSchemas = listOf(
            // Create sample ItemsSchemasModel instances for preview
            ItemsSchemasModel(name = "Item 1", id = "123"),
            ItemsSchemasModel(name = "Item 2", id = "124")
        )
        // Empty exclusions mean every entry should render checked.
        val excludedIds =  emptyList<String>()
        ItemSchemasFilterDialog(itemSchemasToFilter = itemSchemas, excludedItemSchemaIds = excludedIds, onToggle = {}, onClearFilter = {}, onDismissRequest = {})
    }
}
