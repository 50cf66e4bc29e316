/*
 * Adds up to three 32dp app bar icon buttons to a row, and each appears only when its own flag is
 * true. The download button does not download anything itself: it sets the shared dialog state to
 * Download, and TocButtonRow reads and clears that same state. The bookmark and profile buttons
 * push new screens onto the Voyager navigator, on top of the current screen.
 */
package com.fenriria.ui.projects

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.Navigator
import com.fenriria.database.models.BookModel
import com.fenriria.di.AppContainer
import com.fenriria.ui.profile.ProfileScreen
import com.fenriria.ui.storedBookmarkedContent.BookmarkedContentScreen

@Composable
fun RowScope.TocAppBarActions(
    bookDownloadEnabled: Boolean,
    bookBookmarkEnabled: Boolean,
    bookModel: BookModel?,
    appContainer: AppContainer,
    navController: Navigator,
    showProfileButton: Boolean,
    showBooksDownloadOrBookmarkDialog: MutableState<BookDialogState?>
) {

    //DOWNLOAD BUTTON
    if (bookDownloadEnabled) {
        // The dialog state is a MutableState owned by the caller, so setting it here recomposes
        // whatever reads it.
        IconButton(
            onClick = {
                showBooksDownloadOrBookmarkDialog.value = BookDialogState.Download
            },
            modifier = Modifier
                .size(32.dp)
        ) { Icon(Icons.Default.Download, contentDescription = "Download") }
    }
    //BOOKMARK BUTTON
    if (bookBookmarkEnabled) {
        IconButton(
            onClick = {
                bookModel?.run {
                    // Tracking runs only when both the model and its id are non-null. The push
                    // below still runs, and a null model passes a null id to
                    // BookmarkedContentScreen.
                    id?.let { appContainer.eventTrackingManager.trackProjectsBookmarksViewed(it) }
                }
                navController.push(BookmarkedContentScreen(bookModel?.id))
            },
            modifier = Modifier
                .size(32.dp)
        ) { Icon(Icons.Default.Bookmark, contentDescription = "Bookmarked Content") }
    }
    //PROFILE BUTTON
    if (showProfileButton) {
        // Each tap pushes a fresh ProfileScreen, so repeated taps stack several profile screens.
        IconButton(
            onClick = { navController.push(ProfileScreen()) },
            modifier = Modifier
                .size(32.dp)
        ) { Icon(Icons.Default.Person, contentDescription = "Profile") }
    }
}
