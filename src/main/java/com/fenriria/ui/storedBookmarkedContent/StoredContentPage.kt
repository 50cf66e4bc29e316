/*
 * Shows the downloaded-content screen by observing the view model's grouped map and rendering it
 * as a lazy list. The list has one sticky header per map key, followed by one row per entry in
 * that key's list. The top bar offers Back, which pops the Voyager navigator, and Clear All. Clear
 * All only raises a confirmation dialog, and the view model's clearAllStoredContent runs only when
 * Delete All is pressed there.
 */
package com.fenriria.ui.storedBookmarkedContent

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

/**
 * The opt-in is required because stickyHeader in the LazyColumn below is an experimental
 * foundation API.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun StoredContent() {
    // This throws if the screen is composed outside a Voyager Navigator.
    val navigator = LocalNavigator.currentOrThrow
    // The view model is scoped to the nearest ViewModelStoreOwner, so recompositions reuse the
    // same instance.
    val viewModel = viewModel<SavedContentViewModel>()
    // Until the LiveData first emits, the map is empty and the list shows nothing; each later
    // emission recomposes the list.
    val storedGroupedData by viewModel.storedGroupedData.observeAsState(emptyMap())

    // The flag is held with remember, so it survives recomposition but is reset if the composable
    // leaves composition.
    var showClearAllDialog by remember { mutableStateOf(false) }

    if (showClearAllDialog) {
        AlertDialog(
            onDismissRequest = { showClearAllDialog = false },
            confirmButton = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // Cancel and outside-tap dismissal only reset the flag; nothing is deleted.
                    TextButton(onClick = { showClearAllDialog = false }) { Text("Cancel") }
                    TextButton(
                        onClick = {
                            showClearAllDialog = false
                            viewModel.clearAllStoredContent()
                        }
                    ) { Text("Delete All") }
                }
            },
            title = { Text("Clear All") },
            text = { Text("All Downloaded Content will be deleted\nAre You Sure ?") },
            containerColor = MaterialTheme.colorScheme.primary
        )
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().background(color = MaterialTheme.colorScheme.primary).padding(10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text(text = "Back", modifier = Modifier.clickable {
                navigator.pop()
            }, color = MaterialTheme.colorScheme.onPrimary)

            // Weight 1f gives the title whatever width Back and Clear All leave, so it is centred
            // in that remaining space.
            Text(text = "Downloaded Content", modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)

            Text(text = "Clear All", modifier = Modifier.clickable {
                showClearAllDialog = true
            }, color = MaterialTheme.colorScheme.onPrimary)
        }
        // Weight 1f in the Column gives the list all the height below the top bar.
        Box(
            modifier = Modifier.fillMaxWidth()
                .weight(1f)
                .background(color = Color.White),
            contentAlignment = Alignment.TopStart
        ) {
            LazyColumn {
                // Groups appear in the map's iteration order, and each header stays pinned until
                // the next group's header reaches it.
                storedGroupedData.forEach { (date, items) ->
                    stickyHeader {
                        storedContentHeader(date)
                    }
                    // No item keys are given, so rows are identified by position within the group.
                    items(items.size) {
                        storedContentItem(items, it)
                    }
                }
            }
        }
    }
}

/**
 * Sticky header of one book's group of downloaded sections.
 */
@Composable
fun storedContentHeader(title: String) {
    Text(
        text = title,
        modifier = Modifier.fillMaxWidth().background(Color.LightGray).padding(8.dp),
        color = Color.Black,
        fontWeight = FontWeight.Bold
    )
}

/**
 * The index comes from items(items.size), so it is always within bounds for that group's list.
 */
@Composable
fun storedContentItem(items: List<FileObjWithBookInfo>, index: Int) {
    val item = items[index]
    StoredBookmarkedContentView(item.fileObj, item.projectId)
}
