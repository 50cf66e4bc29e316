/*
 * Voyager tab whose nested Navigator starts with a LibraryScreen and, when a last saved project id
 * exists, stacks that project's TOCScreen above it. The stack is built from the context each time
 * Content composes, and the navigator is exposed through innerNavigator.
 */
package com.fenriria.ui.home.tabs

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.tab.TabOptions
import cafe.adriel.voyager.transitions.FadeTransition
import com.fenriria.core.navigation.NavScreen
import com.fenriria.core.navigation.NavTab
import com.fenriria.ui.home.HomeSection
import com.fenriria.ui.library.LibraryScreen
import com.fenriria.ui.library.getLastSavedProjectId
import com.fenriria.ui.projects.ProjectOpenedFrom
import com.fenriria.ui.projects.TOCScreen
import kotlinx.parcelize.Parcelize

@Parcelize
data class LibraryTab(
    val index: Int,
    val title: String,
    val homeSection: HomeSection
) : NavTab {

    override var innerNavigator: Navigator? = null

    override val options @Composable get() = TabOptions(
        index = index.toUShort(),
        title = title
    )

    @Composable
    override fun Content() {
        val context = LocalContext.current
        // A null id leaves the stack holding only LibraryScreen.
        val id = context.getLastSavedProjectId()
        // Reopen the last saved project on top of the library, if there is one
        val screen = listOfNotNull<NavScreen>(
            LibraryScreen(),
            id?.let {
                TOCScreen(id, ProjectOpenedFrom.LibraryTab)
            }
        )
        // The list becomes the initial back stack with its last entry on top, so the TOC screen
        // shows first and going back reaches LibraryScreen.
        Navigator(screen) { navigator ->
            this.innerNavigator = navigator
            FadeTransition(navigator = navigator)
        }
    }
}
