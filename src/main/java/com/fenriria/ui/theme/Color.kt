package com.fenriria.ui.theme

import androidx.compose.ui.graphics.Color

//region ====================== Colors ======================
val Ocean7 = Color(0xFF00B9D7)
/**
 * Literals read as 0xAARRGGBB, so the leading FF keeps each colour fully opaque.
 */
val Lavender7 = Color(0xFF5500D7)
val Rose3 = Color(0xFFF985AA)

//endregion
