/*
 * A parcelable navigation screen that opens the project's table of contents, with its origin
 * defaulting to the project tab.
 */
package com.fenriria

import androidx.compose.runtime.Composable
import com.fenriria.core.navigation.NavScreen
import com.fenriria.ui.projects.ProjectOpenedFrom
import com.fenriria.ui.projects.TOC
import kotlinx.parcelize.Parcelize

@Parcelize
data class ProjectScreen(
    val projectId: String,
    val projectOpenedFrom: ProjectOpenedFrom = ProjectOpenedFrom.ProjectTab
) : NavScreen {
    /**
     * The key embeds the id, so id 42 gives Project-42.
     */
    override val key: String
        get() = "Project-$projectId"

    @Composable
    override fun Content() {
        TOC(
            projectId,
            projectOpenedFrom
        )
    }
}
