/*
 * A parcelable navigation destination that shows the table of contents for an id and records where
 * it was opened from.
 */
package com.fenriria.ui.projects

import androidx.compose.runtime.Composable
import com.fenriria.core.navigation.NavScreen
import kotlinx.parcelize.Parcelize

@Parcelize
data class TOCScreen(
    val id: String?,
    val projectOpenedFrom: ProjectOpenedFrom = ProjectOpenedFrom.Other
) : NavScreen {

    @Composable
    override fun Content() {
        TOC(
            id = id,
            projectOpenedFrom = projectOpenedFrom
        )
    }

    /**
     * The key joins id and origin, so a null id becomes the text "null" inside the key.
     */
    override val key: String
        get() = "TOC-$id-${projectOpenedFrom.name}"
}
