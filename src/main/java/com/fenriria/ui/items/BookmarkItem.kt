/*
 * Serializable bookmark record holding an item id, its category and an epoch-millisecond
 * timestamp, which it can render as readable text.
 */
package com.fenriria.ui.items

import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.serialization.Serializable

@Serializable
data class BookmarkItem(
    val id: String,
    val category: String,
    val timestamp: Long,
) {
    /**
     * Uses the default locale and time zone, with a 12-hour clock and an AM/PM marker.
     */
    fun getBookmarkedDateString(): String {
        val dateFormat = SimpleDateFormat("dd-MMM-yyyy")
        val timeFormat = SimpleDateFormat("hh:mm a")
        val date = Date(timestamp)
        return "${dateFormat.format(date)} at ${timeFormat.format(date)}"
    }
}
