/*
 * Parses color strings into ARGB ints or Compose colors, falling back to a caller-supplied default
 * instead of failing.
 */
package com.fenriria.utils.extensions

import androidx.annotation.ColorInt
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

@ColorInt
fun String.toColor(
    @ColorInt defaultColor: Int = android.graphics.Color.BLUE
) : Int {
    return try {
        android.graphics.Color.parseColor(this)
    } catch (e: Exception) {
        defaultColor
    }
}

fun String.toComposeColor(
    defaultColor: Color = Color.Blue
) : Color {
    // The Compose default is turned into an ARGB int so both helpers go through the same parsing
    // path.
    return Color(this.toColor(defaultColor.toArgb()))
}
