/*
 * Keeps a list of bookmarks as one JSON string in a private SharedPreferences file and mirrors it
 * in a StateFlow for observers. Each change re-reads the stored list, edits it, writes it back
 * with duplicates dropped, then sets the flow's value.
 */
package com.fenriria.ui.items

import android.content.Context
import androidx.core.content.edit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class ItemsBookmarkStore(context: Context) {
    private val sharedPreferences =
        context.getSharedPreferences("itemsBookmarks", Context.MODE_PRIVATE)
    /**
     * sharedPreferences is declared above, so it is already set when this initializer calls
     * getBookmarks to load the first value.
     */
    private val _items = MutableStateFlow<List<BookmarkItem>>(getBookmarks())

    val items: StateFlow<List<BookmarkItem>> = _items.asStateFlow()

    fun getBookmarks(): List<BookmarkItem> {
        // A missing key decodes as an empty list.
        return Json.decodeFromString<MutableList<BookmarkItem>>(
            sharedPreferences.getString("bookmarkedItems", "[]")
                ?: "[]"
        )
    }

    fun addBookmark(item: BookmarkItem) {
        val items = getBookmarks().toMutableList()
        items.add(item)
        sharedPreferences.edit {
            putString("bookmarkedItems", Json.encodeToString(items.distinct()))
        }
        _items.value = items
    }

    fun clearBookmarks() {
        // commit = true writes synchronously, whereas the plain edit calls elsewhere in this class
        // apply in the background.
        sharedPreferences.edit(commit = true) {
            remove("bookmarkedItems")
        }
        _items.value = emptyList()
    }

    fun toggleBookmark(id: String, category: String) {
        val items = getBookmarks().toMutableList()
        // A bookmark matches on id and category together and timestamp is ignored, so only the
        // first match is removed.
        val exists = items.firstOrNull {
            it.id == id && it.category == category
        }
        // Calling toggleBookmark twice with the same id and category adds a bookmark and then
        // removes it again.
        if (exists != null) {
            items.remove(exists)
        } else {
            items.add(
                BookmarkItem(
                    id = id,
                    category = category,
                    timestamp = System.currentTimeMillis()
                )
            )
        }
        sharedPreferences.edit {
            putString("bookmarkedItems", Json.encodeToString(items.distinct()))
        }
        _items.value = items
    }
}
