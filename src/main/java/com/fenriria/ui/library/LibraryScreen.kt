/*
 * Navigation screen whose key is "library" and whose content is the Library composable.
 */
package com.fenriria.ui.library

import androidx.compose.runtime.Composable

import com.fenriria.core.navigation.NavScreen

import kotlinx.parcelize.Parcelize

@Parcelize
class LibraryScreen : NavScreen {
    override val key: String
        get() = "library"

    @Composable
    override fun Content() {
        Library()
    }
}
