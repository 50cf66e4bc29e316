/*
 * Renders the body of a filter dialog that lists item schemas with a checkbox each, so the user
 * can choose which ones to show. The composable keeps no state of its own: which schemas are
 * excluded comes in through excludedItemSchemaIds, and every click is reported to the caller
 * through onToggle, onClearFilter or onDismissRequest. The caller updates the exclusion list, and
 * the dialog then recomposes to show the new checkbox states.
 */
package com.fenriria.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenriria.database.models.ItemsSchemasModel

/**
 * Exclusions are matched by the string form of each schema id, so excludedItemSchemaIds must hold
 * ids as id.toString() would write them.
 */
@Composable
fun ItemSchemasFilterDialogContent(
    itemSchemasToFilter: List<ItemsSchemasModel>,
    excludedItemSchemaIds: List<String>,
    onToggle: (ItemsSchemasModel) -> Unit,
    isTestMode: Boolean,
    onClearFilter: () -> Unit,
    onDismissRequest: () -> Unit,
    ) {
        // The 65% height cap, together with the weight on the LazyColumn, lets a long list scroll
        // while the Clear Filter and Cancel rows below it stay visible.
        Column(
            modifier = Modifier
                .fillMaxHeight(0.65f) // Maximum height limit (65% of the available height)
                .background(Color.White)
                .padding(16.dp)
        ) {
            // Title
            Text(
                "Filter Locations",
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                color = Color.Black, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            // Scrollable area
            LazyColumn(
                modifier = Modifier.weight(1f), // Allow the column to take the available space
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                    // A schema counts as included unless its id string is in the excluded list.
                    // For example, id 7 is shown unchecked when "7" is excluded.
                    itemsIndexed(itemSchemasToFilter) { index, itemSchemaToFilter ->
                        val isIncluded = !excludedItemSchemaIds.contains(itemSchemaToFilter.id.toString())
                        // Tapping anywhere on the row toggles the schema, just as the checkbox
                        // does. itemSchemasToFilter[index] is the same element as
                        // itemSchemaToFilter.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onToggle.invoke(itemSchemasToFilter[index])  }
                                .padding(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // In test mode every box shows as checked whatever the exclusions are,
                            // but toggles are still reported.
                            Checkbox(checked = if(isTestMode) true else isIncluded, onCheckedChange = { onToggle.invoke(itemSchemasToFilter[index]) },
                                modifier = Modifier
                                    .size(36.dp)
                                    .padding(2.dp))
                            Spacer(modifier = Modifier.width(8.dp))
                            // A schema with a null name is shown with an empty label.
                            Text(itemSchemaToFilter.name ?: "")
                        }
                    }
            }
            // Button outside the scrollable column
            if(excludedItemSchemaIds.isNotEmpty()) {
                // Only appears while something is excluded, so it disappears once the caller
                // empties the list.
                TextButton(onClick = { onClearFilter() },
                    modifier = Modifier.fillMaxWidth().clickable {onClearFilter() }.padding(8.dp)
                ) {
                    Text("Clear Filter")
                }
            }

            // Dismisses the dialog without touching the exclusions.
            Row(
                modifier = Modifier.fillMaxWidth().clickable { onDismissRequest() }.padding(8.dp),
                horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Cancel", color = Color.Black)
            }
        }
}
