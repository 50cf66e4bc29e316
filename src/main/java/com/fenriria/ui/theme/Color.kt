package com.fenriria.ui.theme

import androidx.compose.ui.graphics.Color

//region ====================== Colors ======================
val Ocean7 = Color(0xFF00B9D7)
/**
 * Literals read as 0xAARRGGBB, so the leading FF keeps each colour fully opaque.
 */
val Lavender7 = Color(0xFF5500D7)
val Rose3 = Color(0xFFF985AA)
// Blues of the "Working..." overlay: gradient from Blue7 to Blue6, Blue4 for the progress bar.
val Blue4 = Color(0xFF4DA3FF)
val Blue6 = Color(0xFF1570EF)
val Blue7 = Color(0xFF0B4FC2)

//endregion
