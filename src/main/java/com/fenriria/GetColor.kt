package com.fenriria

import androidx.compose.ui.graphics.Color

/**
 * Parses a colour string such as "#0d303e" or "#800d303e"; a malformed one throws
 * IllegalArgumentException.
 */
fun String.getColor(): Color = Color(android.graphics.Color.parseColor(this))
