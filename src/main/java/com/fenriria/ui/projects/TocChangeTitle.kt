/*
 * Shows a clickable "Change Title" text when it is allowed, and a tap resets the current project
 * selection and goes back to the library.
 */
package com.fenriria.ui.projects

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.navigator.Navigator
import com.fenriria.ui.library.LibraryScreen
import com.fenriria.ui.library.LibraryViewModel
import com.fenriria.ui.library.saveLastSavedProjectId
import com.fenriria.ui.subscription.SubscriptionHandler

@Composable
fun TocChangeTitle(
    canChangeTitle: Boolean,
    ctx: Context,
    subscriptionHandler: SubscriptionHandler,
    libraryViewModel: LibraryViewModel,
    navController: Navigator
) {
    //CHANGE TITLE
    if (canChangeTitle.not()) return
    // When canChangeTitle is false, the early return above composes nothing at all.
    Text(
        "Change Title",
        modifier = Modifier
            .clickable {
                // The saved project id, subscription options and current book data are cleared
                // first. After that, replaceAll swaps the whole stack for LibraryScreen, so Back
                // cannot return to this screen.
                ctx.saveLastSavedProjectId("")
                subscriptionHandler.clearSubscriptionsOptions()
                libraryViewModel.removeCurrentBookData()
                navController.replaceAll(LibraryScreen())
            }
            .padding(10.dp),
        color = MaterialTheme.colorScheme.secondary,
        fontSize = 14.sp
    )
}
