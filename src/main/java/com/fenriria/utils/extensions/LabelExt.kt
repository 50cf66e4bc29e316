/*
 * Builds a Compose TextStyle from a Label, using fixed defaults for a null label or missing
 * fields, and scales font sizes against a reference density. toTextStyle reads the size,
 * alignment, underline, bold, italic and color. It then sends the size through scaledSp with the
 * caller's Density. The getNonScaledSp helpers divide an sp value by a density.
 */
package com.fenriria.utils.extensions

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.fenriria.database.models.Label
import timber.log.Timber

/**
 * Reference density used by scaledSp; at exactly this density and a font scale of 1, a size passes
 * through unchanged.
 */
const val BASE_DENSITY = 2.325
fun Label.LabelAlignment.toTextAlign() : TextAlign {
    return when(this) {
        Label.LabelAlignment.Left -> TextAlign.Start
        Label.LabelAlignment.Center -> TextAlign.Center
        Label.LabelAlignment.Right -> TextAlign.End
    }
}

fun Label?.toTextStyle(
    colorParser: ComposeColorParser = ComposeColorParser.DEFAULT,
    currentDensity: Density = Density(1f),
    isTablet: Boolean = false
): TextStyle {
    // The size is read through its text form, so any value that parses as a number works; anything
    // else falls back to 14.
    val fontSize = this?.fontSize?.toString()?.toDoubleOrNull() ?: 14.0
    // With the default Density(1f), 14 is below-base, so 14 × 1.51125 / 1 gives about 21.16sp.
    val scaledFontSize = fontSize.scaledSp(currentDensity)

    val textAlign = this?.labelAlignment?.toTextAlign() ?: TextAlign.Start
    val textDecoration = if (this?.underline == true) TextDecoration.Underline else TextDecoration.None
    val fontWeight = if (this?.bold == true) FontWeight.Bold else FontWeight.Normal
    val fontStyle = if (this?.italic == true) FontStyle.Italic else FontStyle.Normal
    val colorHex = this?.fontColor ?: "#000000"
    // A malformed color string falls back to black instead of throwing.
    val color = colorParser.toComposeColorOrNull(colorHex) ?: Color.Black

    return TextStyle(
        color = color,
        fontSize = scaledFontSize,
        fontWeight = fontWeight,
        fontStyle = fontStyle,
        textDecoration = textDecoration,
        textAlign = textAlign
    )
}

// Scales the size against BASE_DENSITY; screens below it use 65% of the base density.
fun Int.scaledSp(currentDensity: Density) : TextUnit {
    val minDensity: Double = BASE_DENSITY
    // At density 3.0, 14 becomes 14 × 2.325 / 3 = 10.85; at density 2.0 it becomes 14 × 1.51125 /
    // 2 ≈ 10.58.
    val possibleDensity = if(currentDensity.density < minDensity) minDensity * 0.65 else minDensity
    // Dividing by fontScale cancels the user's font scaling, which sp would otherwise apply again.
    return ((this.toDouble() * (possibleDensity/currentDensity.density)).toFloat() / currentDensity.fontScale)
        .sp.also {
            Timber.d("Current Density ${currentDensity.density}, original font $this, scaled font $it")
        }
}

fun Double.scaledSp(currentDensity: Density) : TextUnit {
    // toInt truncates toward zero, so 14.9 is scaled as 14.
    return this.toInt().scaledSp(currentDensity)
}

fun TextUnit.getNonScaledSp(density: Float) : TextUnit {
    // For example, 16sp with a density of 2 gives 8sp.
    return (this.value / density).sp
}

fun TextUnit.getNonScaledSp(density: Density) : TextUnit {
    return (this.value / density.density).sp
}
