/*
 * Wraps content in MaterialTheme with a light color scheme built from ServerColors, plus the
 * shared Shapes and Typography. Outside the editor preview, a SideEffect sets status and
 * navigation bar icon appearance from one ServerColors flag after each composition. Display
 * metrics are read and logged on every call.
 */
package com.fenriria.ui.theme

import android.app.Activity
import android.content.res.Resources
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Density
import androidx.core.view.WindowCompat
import com.fenriria.utils.getFontScaleWithDensity
import timber.log.Timber

@Composable
fun LasTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    serverColors: ServerColors,
    content: @Composable() () -> Unit
) {
    // Only four roles come from ServerColors, and background reuses navColor; every other role
    // keeps its lightColorScheme default.
    val colors = lightColorScheme(
        primary = serverColors.navColor,
        onPrimary = serverColors.tertiaryColor,
        secondary = serverColors.secondaryColor,
        background = serverColors.navColor
    )
    val view = LocalView.current
    // The cast to Activity below needs a real Activity context, which the edit-mode preview may
    // not provide.
    if (!view.isInEditMode) {
        SideEffect {
            val window = (view.context as Activity).window
            // True asks for dark bar icons; the flag is passed through unchanged, and the
            // navigation bar below gets the same value.
            WindowCompat.getInsetsController(
                window,
                view
            ).isAppearanceLightStatusBars = serverColors.isStatusBarDark
            WindowCompat.getInsetsController(
                window,
                view
            ).isAppearanceLightNavigationBars = serverColors.isStatusBarDark
        }
    }
    // System resources describe the whole display, not any configuration override applied to this
    // view.
    val densityMetrics = Resources.getSystem().displayMetrics
    val screenWidth = densityMetrics.widthPixels
    val resourceDensity = Resources.getSystem().displayMetrics.density
    val localDensity = LocalDensity.current
    val currentFontScale = localDensity.fontScale
    val currentDensity = localDensity.density
    Timber.e(message = "Density => $currentDensity | resourceDensity => $resourceDensity | widthPixels => $screenWidth | currentFontScale => $currentFontScale")
    // Scaled density is computed but not applied to the theme
    Density(currentDensity, getFontScaleWithDensity(screenWidth, currentDensity))
    MaterialTheme(
        colorScheme = colors,
        shapes = Shapes,
        typography = Typography,
        content = content
    )
}
