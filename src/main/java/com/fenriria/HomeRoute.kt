/*
 * A Parcelable navigation screen that shows the home tabs from the app config. It reads that
 * config from a view model shared across the activity and turns each home section into an indexed
 * tab. It draws nothing until the config has tabs. After that, a TabNavigator shows the current
 * tab's content above a bottom bar. Tapping a different tab in the bar switches to it, and tapping
 * the current tab resets that tab's inner back stack.
 */
package com.fenriria

import androidx.activity.compose.LocalActivity
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import cafe.adriel.voyager.navigator.tab.CurrentTab
import cafe.adriel.voyager.navigator.tab.LocalTabNavigator
import cafe.adriel.voyager.navigator.tab.TabNavigator
import com.fenriria.core.navigation.NavScreen
import com.fenriria.core.navigation.NavTab
import com.fenriria.database.AppConfigState
import com.fenriria.database.AppConfigViewModel
import com.fenriria.database.models.AppConfig
import com.fenriria.ui.home.LASBottomBar
import com.fenriria.ui.home.defaultHomeSections
import com.fenriria.ui.home.tabs.LibraryTab
import com.fenriria.ui.library.LibraryScreen
import com.fenriria.ui.library.getLastSavedProjectId
import com.fenriria.ui.projects.ProjectOpenedFrom
import com.fenriria.ui.projects.TOCScreen
import kotlinx.parcelize.Parcelize

@Parcelize
data class HomeRoute(
    val initialIndex: Int = 0,
) : NavScreen {
    /**
     * The key is always "home", whatever the initialIndex, so HomeRoutes with different start tabs
     * share one key.
     */
    override val key: String
        get() = "home"

    @Composable
    override fun Content() {
        val context = LocalContext.current
        val activity = LocalActivity.current as AppCompatActivity
        // Scoping the view model to the activity gives every screen in that activity the same
        // config state instead of a per-screen copy.
        val appConfigViewModel = viewModel<AppConfigViewModel>(activity)
        // The state is Loading until the LiveData emits, so at first data() can give a null
        // appConfig.
        val appConfigState by appConfigViewModel.state.observeAsState(AppConfigState.Loading)
        val appConfig: AppConfig? = appConfigState.data()
        val homeSections = appConfig?.asList ?: defaultHomeSections

        // A null config (still loading) or one with no tabs makes this return early, so no tab UI
        // is composed until real tabs arrive.
        if (appConfig?.tabs.isNullOrEmpty()) {
            return
        }

        val tabs = homeSections.mapIndexed { index, section -> HomeSectionWithIndex(index, section) }
        // initialIndex must be a valid position in the section list; for example, 0 picks the
        // first section's tab.
        val initialTab = tabs.map { it.toTab() }[initialIndex]

        TabNavigator(initialTab) {
            val tabNavigator = LocalTabNavigator.current
            // These options come from the tab that was current at this composition, and the click
            // handler below compares against them.
            val options = tabNavigator.current.options

            Column(modifier = Modifier.fillMaxSize()) {
                // With weight(1f), the tab content takes the height left after the bottom bar is
                // measured.
                Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                    CurrentTab()
                }
                // When the Library tab is re-selected, its stack becomes LibraryScreen plus a
                // TOCScreen for the last saved project. If no project id is saved, listOfNotNull
                // drops that TOCScreen.
                LASBottomBar(
                    tabs = tabs,
                    navigateToRoute = { tab ->
                        // Re-selecting the current tab resets its inner navigation
                        if (options.title == tab.section.type) {
                            (tabNavigator.current as? NavTab)?.let { currentTab ->
                                when (currentTab) {
                                    is LibraryTab -> currentTab.innerNavigator?.let { navigator ->
                                        navigator.replaceAll(
                                            listOfNotNull(
                                                LibraryScreen(),
                                                context.getLastSavedProjectId()?.let { projectId ->
                                                    TOCScreen(
                                                        projectId,
                                                        ProjectOpenedFrom.LibraryTab,
                                                    )
                                                },
                                            ),
                                        )
                                    }

                                    else -> currentTab.innerNavigator?.popUntilRoot()
                                }
                            }
                        } else {
                            // Choosing any other tab builds a fresh tab object from its section
                            // and makes it current.
                            tabNavigator.current = tab.toTab()
                        }
                    },
                )
            }
        }
    }
}
