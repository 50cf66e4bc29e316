/*
 * Draws a bar of fixed height filled with the theme's primary color and splits its width into
 * three slots for leading, title and actions content. The caller supplies each slot's content. An
 * empty default leaves a slot blank, but the slot still takes its share of the width.
 */
package com.fenriria.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The height is a whole number of dp, 56 by default.
 */
@Composable
fun AppBar(
    height: Int = 56,
    leading: @Composable () -> Unit = { },
    title: @Composable () -> Unit = { },
    actions: @Composable RowScope.() -> Unit = { }
) {
    Row(
        modifier = Modifier
            .height(height.dp)
            .fillMaxWidth()
            .background(color = MaterialTheme.colorScheme.primary),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 2:3:2 weights split the width whatever the content holds, so a 350dp bar gives slots
        // of 100dp, 150dp and 100dp.
        Row(
            modifier = Modifier.weight(2f),
            verticalAlignment = Alignment.Top
        ) {
            leading()
        }
        Row(
            modifier = Modifier.weight(3f),
            verticalAlignment = Alignment.Top
        ) {
            title()
        }
        // End arrangement pushes the actions against the slot's trailing edge.
        Row(
            modifier = Modifier.weight(2f),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.End
        ) {
            actions()
        }
    }
}
