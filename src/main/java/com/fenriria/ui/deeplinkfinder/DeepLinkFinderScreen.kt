/*
 * Resolves a deep-link action to a destination screen, showing a spinner while it searches and a
 * not-found page if the search fails. Content starts one lookup coroutine that reads projects off
 * the main thread. If the lookup finds a destination, it replaces this screen on the navigator.
 * The loading flag is the only state shared between the lookup and the drawn UI, and the File and
 * ProjectSection lookups clear it when they end without replacing the screen.
 */
package com.fenriria.ui.deeplinkfinder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.fenriria.core.AppDeepLinkAction
import com.fenriria.core.LocalAppContainer
import com.fenriria.core.navigation.NavScreen
import com.fenriria.ui.projects.BookProjectScreen
import com.fenriria.ui.projects.ContentScreenArgs
import com.fenriria.ui.projects.TOCChildrenScreen
import com.fenriria.ui.projects.getTOCChildNavigationArgs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.parcelize.Parcelize
import timber.log.Timber

@Parcelize
data class DeepLinkFinderScreen(val action: AppDeepLinkAction) : NavScreen {

    /**
     * The key embeds the action's string form, so finder screens whose actions print differently
     * get distinct keys.
     */
    override val key: String
        get() = "DeepLinkFinderScreen-$action"

    @Composable
    override fun Content() {
        // Starts true so the spinner shows on first composition; remember keeps the flag across
        // recompositions.
        val loading = remember { mutableStateOf(true) }
        val navigator = LocalNavigator.currentOrThrow
        val appContainer = LocalAppContainer.current
        // Keyed on Unit, the lookup runs once when the screen enters composition, not again on
        // recomposition.
        LaunchedEffect(Unit) {
            when (action) {
                is AppDeepLinkAction.File -> {
                    // The database query and the per-project file search both run on the IO
                    // dispatcher.
                    withContext(Dispatchers.IO) {
                        val projects = appContainer.appDatabase.projectMetadataDao()
                            .getProjectsList()
                        // Open the first project that contains the linked file
                        for (project in projects) {
                            // For example, with three projects where only the second holds the
                            // file, the first is logged and the second is opened.
                            if (project.findFileSection(action.fileId) != null) {
                                // Replacing this screen instead of pushing keeps it off the back
                                // stack. The navigator is changed on the main thread.
                                withContext(Dispatchers.Main) {
                                    navigator.replace(
                                        BookProjectScreen(
                                            ContentScreenArgs(
                                                action.fileId,
                                                project.id
                                            )
                                        )
                                    )
                                }
                                // Stopping at the first match means later projects are neither
                                // searched nor logged.
                                break
                            } else {
                                // This is logged for each project checked before a match, or for
                                // every project when none matches.
                                Timber.e("File section not found for file id: ${action.fileId} - ${project.title}(${project.id})")
                            }
                        }
                    }
                    // This runs after the IO block returns; if no project matched, clearing the
                    // flag reveals the not-found page.
                    loading.value = false
                }

                is AppDeepLinkAction.ProjectSection -> {
                    val projectResult = withContext(Dispatchers.IO) {
                        // A null result here leads straight to the not-found page below.
                        appContainer.projectManager.getProjectEntity(action.projectId).getAsData()
                    }
                    if (projectResult != null) {
                        val args =
                            getTOCChildNavigationArgs(action.sectionId, projectResult)
                        if (args != null) {
                            navigator.replace(TOCChildrenScreen(args.first))
                        } else {
                            loading.value = false
                        }
                    } else {
                        loading.value = false
                    }
                }

                else -> {
                }
            }
        }

        Box(
            Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            if (loading.value)
                CircularProgressIndicator()
            else {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("Page Not Found")
                    // Popping removes this finder screen and returns to the screen below it on the
                    // stack.
                    Button(onClick = { navigator.pop() }) {
                        Text("Go Back")
                    }
                }
            }
        }
    }
}
