/*
 * Draws the Cancel and confirm buttons of the download-or-bookmark dialog, using the same dialog
 * state that the app bar sets. The confirm button reads whether the state was Bookmark before it
 * clears the state. It then passes the book's file children to the library view model for
 * permanent download, with that flag.
 */
package com.fenriria.ui.projects

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.fenriria.database.models.BookModel
import com.fenriria.ui.library.LibraryViewModel

@Composable
fun TocButtonRow(
    libraryViewModel: LibraryViewModel,
    bookModel: BookModel?,
    ctx: Context,
    verb: String,
    showBooksDownloadOrBookmarkDialog: MutableState<BookDialogState?>
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top
    ) {
        // Cancel only resets the shared state to null and starts no download.
        TextButton(
            onClick = {
                showBooksDownloadOrBookmarkDialog.value = null
            }
        ) { Text(text = "Cancel") }
        // End button
        TextButton(
            onClick = {
                val bookmark = showBooksDownloadOrBookmarkDialog.value == BookDialogState.Bookmark
                showBooksDownloadOrBookmarkDialog.value = null
                if (libraryViewModel.internetOn.value != false) {
                    // A null model falls back to an empty list, so it ends in the "No Books Found"
                    // toast. Because the check above uses != false, a null internetOn value counts
                    // as online.
                    val list = bookModel?.getFileChildrens() ?: listOf()
                    if (list.isNotEmpty()){
                        libraryViewModel.permanentDownloadBooks(
                            list,
                            bookmark,
                            bookModel
                        )
                        // The text adds "ing" to the verb, so "Download" becomes "Downloading...".
                        // The toast shows right after the view model call returns.
                        Toast.makeText(
                            ctx,
                            "$verb" + "ing...",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Toast.makeText(ctx, "No Books Found", Toast.LENGTH_SHORT).show()
                    }

                } else {
                    // This branch runs only when internetOn is exactly false, and it raises the
                    // view model's offline dialog flag instead of starting a download.
                    libraryViewModel.showInternetNotAvailableDialog.value = true
                }
            }
        ) { Text(text = "$verb", color = MaterialTheme.colorScheme.secondary) }
    }
}
