/*
 * Names the two book dialog kinds: download and bookmark.
 */
package com.fenriria.ui.projects

enum class BookDialogState {
    Download,
    Bookmark,
}
