/*
 * Room entity for the fileObj table that stores a file's title, type, version, HTML body, bookmark
 * and download flags, and timestamps. Two computed properties turn the update and bookmark times
 * into display text.
 */
package com.fenriria.database.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.fenriria.ui.projects.UpdatedBy
import java.text.SimpleDateFormat
import java.util.Date

@Entity(tableName = "fileObj")
data class FileObj(
    @PrimaryKey val id: String = "",
    val title: String = "",
    val type: String = "",
    val version: String = "",
    val html: String = "",
    val lastUpdated: Long = 0L,
    val bookmarkedDate: Long? = null,
    val lastUpdatedBy: UpdatedBy? = null,
    val permanentDownload: Boolean = false,
    val bookmarked: Boolean = false
) {
    /**
     * A lastUpdated of zero means no update time and gives an empty string. Any other value is
     * read as epoch milliseconds and formatted in the default locale and time zone as
     * day-month-year, then "at", then 12-hour time with an AM/PM marker.
     */
    val cachedDate:String get(){
        if(lastUpdated==0L) return ""
        val dateFormat = SimpleDateFormat("dd-MMM-yyyy")
        val dateStr = dateFormat.format(Date(lastUpdated))
        val timeFormat = SimpleDateFormat("hh:mm a")
        val timeStr = timeFormat.format(Date(lastUpdated))
        return "$dateStr at $timeStr"
    }
    val bookmarkedDateString:String get(){
        // Null and zero both count as unset here, so an unbookmarked object gives an empty string.
        if(bookmarkedDate==null || bookmarkedDate==0L) return ""
        val dateFormat = SimpleDateFormat("dd-MMM-yyyy")
        val dateStr = dateFormat.format(Date(bookmarkedDate))
        val timeFormat = SimpleDateFormat("hh:mm a")
        val timeStr = timeFormat.format(Date(bookmarkedDate))
        return "$dateStr at $timeStr"
    }
}
