/*
 * Navigation screen keyed "NotLoggedInRoute" that renders NotLoggedInParent as its whole content.
 */
package com.fenriria.ui.login

import androidx.compose.runtime.Composable

import com.fenriria.core.navigation.NavScreen

import kotlinx.parcelize.Parcelize

@Parcelize
class NotLoggedInRoute : NavScreen {
    override val key: String
        get() = "NotLoggedInRoute"

    @Composable
    override fun Content() {
        NotLoggedInParent()
    }
}
