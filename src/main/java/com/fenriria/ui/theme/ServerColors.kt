/*
 * Groups three colors and a bar flag that LasTheme applies.
 */
package com.fenriria.ui.theme

import androidx.compose.ui.graphics.Color

data class ServerColors(
    val navColor: Color,
    val secondaryColor: Color,
    val tertiaryColor: Color,
    val isStatusBarDark: Boolean
)
