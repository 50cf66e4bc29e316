/*
 * Compose previews render the same 24sp text in a Card, either with a font scale that getFontScale
 * computes from a width in pixels or with the scale forced to 1, so each device can be compared
 * scaled and unscaled. TextComposable replaces LocalDensity, keeping the current density and
 * changing only fontScale, then draws inside MaterialTheme. Each preview passes a fixed width and
 * a flag.
 */
package com.fenriria.previews

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenriria.utils.getFontScale

/**
 * Shows the same text under fontScale from getFontScale(deviceWidthPx), or 1 when unscaled, for
 * side-by-side comparison.
 */
@Composable
private fun TextComposable(
    deviceWidthPx: Int,
    scaled: Boolean = true
) {
    // getFontScale runs even for unscaled previews, but its result is only used when scaled is
    // true.
    val fontScale = getFontScale(deviceWidthPx)
    // Unscaled previews keep the system font scale at 1
    CompositionLocalProvider(
        LocalDensity provides Density(
            density = LocalDensity.current.density,
            fontScale = if (!scaled) 1f else fontScale
        )
    ) {
        MaterialTheme {
            Card(
                modifier = Modifier
                    .padding(24.dp)
            ) {
                // 24.sp is converted to pixels through the provided Density, so the text size
                // follows the overridden fontScale.
                Text("Acme Apps",
                    fontSize = 24.sp)
            }
        }
    }
}

@Preview(name = "Portrait_Pixel_5_API_30_AVD")
@Composable
fun UnScalePreview1() {
    TextComposable(786, false)
}
@Preview(name = "Landscape_Pixel_5_API_30_AVD")
@Composable
fun UnScalePreview2() {
    // This uses the same width, 480, as the One Plus 7t preview, so the two render identically.
    TextComposable(480, false)
}
@Preview(name = "One Plus 7t")
@Composable
fun UnScalePreview3() {
    TextComposable(480, false)
}
@Preview(name = "Portrait_Pixel_5_API_30_AVD")
@Composable
fun ScalePreview1() {
    TextComposable(786)
}
@Preview(name = "Landscape_Pixel_5_API_30_AVD")
@Composable
fun ScalePreview2() {
    // The width matches ScalePreview3, so both scaled previews get the same fontScale.
    TextComposable(480)
}
@Preview(name = "One Plus 7t")
@Composable
fun ScalePreview3() {
    TextComposable(480)
}
