/*
 * Voyager tab that hosts its own nested Navigator rooted at ProfileScreen and exposes that
 * navigator to callers through innerNavigator.
 */
package com.fenriria.ui.home.tabs

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.tab.TabOptions
import cafe.adriel.voyager.transitions.FadeTransition
import com.fenriria.core.navigation.NavTab
import com.fenriria.ui.profile.ProfileScreen
import kotlinx.parcelize.Parcelize

@Parcelize
data class AccountTab(
    val index: Int,
    val title: String,
) : NavTab {

    /**
     * Not a constructor property, so Parcelize does not save it; it stays null until Content
     * composes again.
     */
    override var innerNavigator: Navigator? = null

    /**
     * A negative index wraps when converted, so -1 becomes 65535.
     */
    override val options @Composable get() = TabOptions(
        index = index.toUShort(),
        title = title
    )

    @Composable
    override fun Content() {
        Navigator(screen = ProfileScreen(true)) { navigator ->
            this.innerNavigator = navigator
            FadeTransition(navigator = navigator)
        }
    }
}
