/*
 * Renders a tappable back arrow, tinted to sit on the primary color, that pops the top screen of
 * the Voyager navigator found in the composition.
 */
package com.fenriria.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

// A back arrow with an optional label; a tap pops the current screen.
@Composable
fun BackButton( text: String) {
    // This throws unless the composable runs inside a Navigator's content.
    val navigator = LocalNavigator.currentOrThrow
    // Because clickable comes before padding, the 5dp padding lies inside the tap area.
    Row(modifier = Modifier.clickable { navigator.pop() }.padding(5.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = MaterialTheme.colorScheme.onPrimary)
        // An empty string shows the arrow alone.
        if (text.isNotEmpty()) Text(text = text, color = MaterialTheme.colorScheme.onPrimary)
    }
}
