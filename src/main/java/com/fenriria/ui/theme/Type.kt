/*
 * Defines the app's Material 3 Typography from two bundled font families loaded by resource id.
 * Montserrat carries the display, headline, title, bodyMedium and label styles, while Karla
 * carries titleSmall, bodyLarge and bodySmall. LasTheme hands Typography to MaterialTheme, so text
 * styles read from MaterialTheme.typography come from here. Each style asks for a weight that its
 * family has a file for, so no weight has to be matched or synthesized.
 */
package com.fenriria.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.fenriria.database.R

// Set of Material typography styles to start with
/**
 * ====================== Fonts ======================
 */
private val Montserrat: FontFamily = FontFamily(
    Font(
        resId = R.font.montserrat_light,
        weight = FontWeight.Light
    ),
    Font(
        resId = R.font.montserrat_regular,
        weight = FontWeight.Normal
    ),
    Font(
        resId = R.font.montserrat_medium,
        weight = FontWeight.Medium
    ),
    Font(
        resId = R.font.montserrat_semibold,
        weight = FontWeight.SemiBold
    )
)
/**
 * Only Normal and Bold faces exist here. A new Karla style with another weight, such as SemiBold,
 * would fall back to the nearest face or a synthesized one. The current Karla styles use Bold for
 * titleSmall and bodySmall and Normal for bodyLarge.
 */
private val Karla: FontFamily = FontFamily(
    Font(
        resId = R.font.karla_regular,
        weight = FontWeight.Normal
    ),
    Font(
        resId = R.font.karla_bold,
        weight = FontWeight.Bold
    )
)
/**
 * headlineLarge and labelMedium are not passed, so they keep Material's defaults and do not use
 * these fonts. bodyLarge sets no lineHeight, so that stays unspecified and the font's own spacing
 * applies. Display and headline line heights sit near 1.2 times the size, for example 96sp to
 * 117sp and 24sp to 29sp. Negative letter spacing appears only on the two largest display styles.
 */
val Typography: Typography = Typography(
    displayLarge = TextStyle(
        fontWeight = FontWeight.Light,
        fontFamily = Montserrat,
        fontSize = 96.sp,
        lineHeight = 117.sp,
        letterSpacing = (-1.5).sp
    ),
    displayMedium = TextStyle(
        fontWeight = FontWeight.Light,
        fontFamily = Montserrat,
        fontSize = 60.sp,
        lineHeight = 73.sp,
        letterSpacing = (-0.5).sp
    ),
    displaySmall = TextStyle(
        fontWeight = FontWeight.Normal,
        fontFamily = Montserrat,
        fontSize = 48.sp,
        lineHeight = 59.sp
    ),
    headlineMedium = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontFamily = Montserrat,
        fontSize = 30.sp,
        lineHeight = 37.sp
    ),

    headlineSmall = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontFamily = Montserrat,
        fontSize = 24.sp,
        lineHeight = 29.sp
    ),
    titleLarge = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontFamily = Montserrat,
        fontSize = 20.sp,
        lineHeight = 24.sp
    ),
    titleMedium = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontFamily = Montserrat,
        fontSize = 16.sp,
        lineHeight = 24.sp,
        letterSpacing = 0.15.sp
    ),
    titleSmall = TextStyle(
        fontWeight = FontWeight.Bold,
        fontFamily = Karla,
        fontSize = 14.sp,
        lineHeight = 24.sp,
        letterSpacing = 0.1.sp
    ),
    bodyLarge = TextStyle(
        fontWeight = FontWeight.Normal,
        fontFamily = Karla,
        fontSize = 16.sp,
        letterSpacing = 0.15.sp
    ),
    bodyMedium = TextStyle(
        fontWeight = FontWeight.Medium,
        fontFamily = Montserrat,
        fontSize = 14.sp,
        lineHeight = 20.sp,
        letterSpacing = 0.25.sp
    ),
    bodySmall = TextStyle(
        fontWeight = FontWeight.Bold,
        fontFamily = Karla,
        fontSize = 12.sp,
        lineHeight = 16.sp,
        letterSpacing = 0.4.sp
    ),

    labelLarge = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontFamily = Montserrat,
        fontSize = 14.sp,
        lineHeight = 16.sp,
        letterSpacing = 1.25.sp
    ),
    labelSmall = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontFamily = Montserrat,
        fontSize = 12.sp,
        lineHeight = 16.sp,
        letterSpacing = 1.sp
    )
)
