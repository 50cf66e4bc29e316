/*
 * Names three ways to save a file: temporary, permanent, or bookmark.
 */
package com.fenriria.ui.projects

sealed class SaveFileMethod {
    object TemporaryDownload : SaveFileMethod()
    object PermanentDownload : SaveFileMethod()
    object Bookmark : SaveFileMethod()
}
