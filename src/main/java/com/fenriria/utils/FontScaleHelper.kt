/*
 * Derives a text scale factor from screen width or from display density. Each function returns its
 * default when no rule applies.
 */
package com.fenriria.utils

import timber.log.Timber

fun getFontScale(
    deviceWidthPx: Int,
    baseWidth: Float = 1080f,
    minFontScale: Float = 0.75f,
    defaultFontScale: Float = 1f
): Float {
    // Narrower screens scale linearly down to a floor: 900 px gives 0.83, while 720 px gives 0.67,
    // which is raised to 0.75.
    return if (deviceWidthPx < baseWidth) {
        (deviceWidthPx / baseWidth).coerceAtLeast(minFontScale)
    } else {
        defaultFontScale
    }
}

fun getFontScaleWithDensity(deviceWidthPx: Int, density: Float, fontScale: Float = 1f): Float {

    var finalFontScale = fontScale
    Timber.e("devicedensity => $density")
    // The scale steps down with how far density exceeds 2.5. Density 3.5 gives a difference of
    // 1.0, which lands on the 0.85 step. Differences of 0.4 or less keep fontScale.
    if (density > 2.5) {
        val densityDiff = density - 2.5

        Timber.e("DensityDiff (${density}) => $densityDiff")

        if (densityDiff > 1.5) {
            finalFontScale = .55f
        } else if (densityDiff > 1.2f) {
            finalFontScale = .65f
        } else if (densityDiff > 1.0f) {
            finalFontScale = .75f
        } else if (densityDiff > 0.8f) {
            finalFontScale = .85f
        } else if (densityDiff > 0.6f) {
            finalFontScale = .95f
        } else if (densityDiff > 0.4f) {
            finalFontScale = .99f
        }

    }
    return finalFontScale
}
