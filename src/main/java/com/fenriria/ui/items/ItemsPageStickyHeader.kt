/*
 * Draws a full-width bold bar on the primary colour to head one group of items. Its title is the
 * group key's value in schemaValues.
 */
package com.fenriria.ui.items

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun ItemsPageStickyHeader(
    schemaValues: Map<String, String?>,
    item: Map.Entry<String, List<ItemFinalizedWithTableCell>>) {
        Text(
            text = schemaValues[item.key] ?: item.key,
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.primary)
                .padding(horizontal = 5.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            fontWeight = FontWeight.Bold
        )
}
