/*
 * Renders the bookmarks screen in Compose. It observes three LiveData streams from
 * SavedContentViewModel: bookmarked files grouped by key, bookmarked posts grouped by schema id,
 * and a map from schema id to name. It lists them under sticky headers in one LazyColumn. A
 * non-empty project id narrows the file groups, and a non-null one hides the post section. A
 * header row pops the Voyager navigator and opens a confirmation dialog before the view model
 * clears all bookmarks.
 */
package com.fenriria.ui.storedBookmarkedContent

import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.livedata.observeAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.fenriria.ui.items.ItemsDetailsScreen

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun BookmarkedContent(projectId: String?) {

    val navigator = LocalNavigator.currentOrThrow
    val viewModel: SavedContentViewModel = viewModel()
    // Starting from emptyMap means the first composition draws an empty list until the LiveData
    // emits, and each emission recomposes the screen.
    val bookmarkedGroupedData by viewModel.bookmarkedGroupedData.observeAsState(emptyMap())
    // Only keep the groups belonging to the requested project, if one was given
    val bookmarkedGroups = if (projectId != null && projectId.isNotEmpty()) {
        // A group's first file stands for the whole group, so every group must hold at least one
        // file, as first() throws on an empty list. For example, with projectId "p1" and groups
        // {"A": [file in p1], "B": [file in p2]}, only "A" is kept.
        bookmarkedGroupedData.filter { it.value.first().projectId == projectId }
    } else {
        bookmarkedGroupedData
    }

    val filteredPostData by viewModel.filteredPostData.observeAsState(emptyMap())
    val schemaIdToNameMap by viewModel.schemaIdToNameMap.observeAsState(emptyMap())

    // remember keeps the dialog flag across recompositions but not across configuration changes,
    // as rememberSaveable would.
    var showClearAllDialog by remember { mutableStateOf(false) }

    if (showClearAllDialog) {
        AlertDialog(
            onDismissRequest = { showClearAllDialog = false },
            confirmButton = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End
                ) {
                    TextButton(onClick = { showClearAllDialog = false }) {
                        Text("Cancel")
                    }
                    // The dialog is closed before the clear runs. The emptied maps then reach the
                    // list through the observed LiveData, not through this callback.
                    TextButton(onClick = {
                        showClearAllDialog = false
                        viewModel.clearAllBookmarkedContent()
                    }) {
                        Text("Clear")
                    }
                }
            },
            title = {
                Text("Clear All")
            },
            text = {
                Text("Remove all bookmarks?")
            },
            containerColor = MaterialTheme.colorScheme.primary
        )
    }

    // While this composable is in composition, the system back press pops the navigator the same
    // way the Back label does.
    BackHandler {
        navigator.pop()
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.primary).padding(10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = "Back",
                modifier = Modifier.clickable { navigator.pop() },
                color = MaterialTheme.colorScheme.onPrimary
            )
            // weight(1f) gives the title all the width left over, which pushes Back and Clear All
            // to the row's two edges.
            Text(
                text = "Bookmarks",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onPrimary,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Text(
                text = "Clear All",
                modifier = Modifier.clickable { showClearAllDialog = true },
                color = MaterialTheme.colorScheme.onPrimary
            )
        }
        // weight(1f) makes the list area fill the column height below the header row, so the
        // LazyColumn scrolls inside it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(Color.White),
            contentAlignment = Alignment.TopStart
        ) {
            LazyColumn {
                // Each map entry adds one pinned header plus one row per file, so groups appear in
                // the map's iteration order. Every file row is drawn with bookmarked set to true.
                bookmarkedGroups.forEach { (groupKey, files) ->
                    stickyHeader {
                        Text(
                            text = groupKey,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    items(files) { file ->
                        StoredBookmarkedContentView(file.fileObj, file.projectId, bookmarked = true)
                    }
                }
                // Bookmarked posts are only listed when no project filter is applied
                if (projectId == null) {
                    // An empty project id also reaches this branch, so it shows every file group
                    // and the posts. Each key is a schema id, and its header shows the mapped
                    // name, or the raw id when the name map has no entry for it, for instance
                    // before that map has loaded.
                    filteredPostData.forEach { entry ->
                        stickyHeader {
                            Text(
                                text = schemaIdToNameMap[entry.key] ?: entry.key,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        // Each bookmark is a pair whose second element carries the item's id,
                        // category and display name. Tapping the row pushes ItemsDetailsScreen
                        // with that id and category.
                        items(entry.value) { bookmark ->
                            Text(
                                text = bookmark.second.item.nameOrTitle,
                                modifier = Modifier.padding(8.dp).clickable { navigator.push(ItemsDetailsScreen(bookmark.second.id, bookmark.second.category)) }
                            )
                        }
                    }
                }
            }
        }
    }
}
