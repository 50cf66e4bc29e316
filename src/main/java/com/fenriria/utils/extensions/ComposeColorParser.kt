/*
 * Abstraction for turning a color string into a Compose Color, or null when it cannot, with a
 * shared default instance.
 */
package com.fenriria.utils.extensions

import androidx.compose.ui.graphics.Color

interface ComposeColorParser {
    fun toComposeColorOrNull(colorString: String): Color?
    companion object {
        val DEFAULT = DefaultAndroidColorParser()
    }
}
