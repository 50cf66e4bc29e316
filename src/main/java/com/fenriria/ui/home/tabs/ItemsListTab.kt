/*
 * Voyager tab whose nested Navigator starts at an ItemsScreen built from the tab's own
 * homeSection, with the navigator published through innerNavigator.
 */
package com.fenriria.ui.home.tabs

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.tab.TabOptions
import cafe.adriel.voyager.transitions.FadeTransition
import com.fenriria.core.navigation.NavTab
import com.fenriria.ui.home.HomeSection
import com.fenriria.ui.items.ItemsScreen
import kotlinx.parcelize.Parcelize

@Parcelize
data class ItemsListTab(
    val index: Int,
    val title: String,
    val homeSection: HomeSection
) : NavTab {

    /**
     * Null until Content has composed, and not restored from the parcel.
     */
    override var innerNavigator: Navigator? = null

    override val options @Composable get() = TabOptions(
        index = index.toUShort(),
        title = title
    )

    @Composable
    override fun Content() {
        // innerNavigator is reassigned on each composition of this lambda, so it tracks the
        // navigator currently in use.
        Navigator(screen = ItemsScreen(homeSection)) { navigator ->
            this.innerNavigator = navigator
            FadeTransition(navigator = navigator)
        }
    }
}
