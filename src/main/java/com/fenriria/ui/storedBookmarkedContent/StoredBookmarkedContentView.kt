/*
 * Draws one tappable row for a stored file: its title, then either its bookmark date or its cached
 * date, over a thin gray divider. A tap first reports a bookmark-click event through the project
 * manager and then pushes the book project screen for that file within the given project. The
 * navigator and the app container both come from composition locals.
 */
package com.fenriria.ui.storedBookmarkedContent

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.fenriria.core.LocalAppContainer
import com.fenriria.database.models.FileObj
import com.fenriria.di.AppContainer
import com.fenriria.services.ProjectManager
import com.fenriria.ui.projects.BookProjectScreen
import com.fenriria.ui.projects.ContentScreenArgs

@Composable
fun StoredBookmarkedContentView(fileObj: FileObj, projectId: String, bookmarked: Boolean = false) {
    // currentOrThrow throws if no Navigator is provided above this composable, so it must be
    // composed inside one.
    val navigator = LocalNavigator.currentOrThrow
    val container: AppContainer = LocalAppContainer.current
    val projectManager: ProjectManager = container.projectManager

    val baseModifier = Modifier
        .fillMaxWidth()
        .padding(8.dp)

    // The whole padded row is the tap target. Tracking runs before the push, and the pushed screen
    // opens fileObj.id within projectId.
    val clickableModifier = baseModifier.clickable {
        projectManager.trackBookmarkClickedEvent(fileObj.id, container.eventTrackingManager)
        navigator.push(BookProjectScreen(ContentScreenArgs(fileObj.id, projectId)))
    }

    Column(
        modifier = clickableModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(text = fileObj.title, color = Color.Black)
        // bookmarked defaults to false, so callers that omit it see the cached date rather than
        // the bookmark date.
        Text(
            text = if (bookmarked) fileObj.bookmarkedDateString else fileObj.cachedDate,
            color = Color.Black
        )
        // Padding comes before height and background, so the 4dp gap stays clear and only the
        // 0.5dp strip below it is painted gray.
        Divider(
            Modifier
                .padding(top = 4.dp)
                .height(0.5.dp)
                .fillMaxWidth()
                .background(Color.Gray)
        )
    }
}
