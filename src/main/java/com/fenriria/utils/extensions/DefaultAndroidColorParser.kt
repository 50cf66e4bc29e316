/*
 * Default ComposeColorParser that uses Android's parseColor and returns null instead of throwing
 * for malformed or unknown color strings.
 */
package com.fenriria.utils.extensions

import androidx.compose.ui.graphics.Color

class DefaultAndroidColorParser : ComposeColorParser {
    override fun toComposeColorOrNull(colorString: String): Color? {
        return try {
            Color(android.graphics.Color.parseColor(colorString))
        } catch (_: Exception) {
            null
        }
    }
}
