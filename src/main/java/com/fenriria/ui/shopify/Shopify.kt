/*
 * Renders a full-size box holding one white, headline-styled "Shopify" label, with no state or
 * inputs.
 */
package com.fenriria.ui.shopify

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun Shopify() {
    Box(
        Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Modifier.align(Center) overrides the box's TopStart alignment for this child, so the
        // label sits in the middle.
        Text("Shopify", Modifier.align(Alignment.Center), color = Color.White, style = MaterialTheme.typography.headlineLarge )
    }
}
