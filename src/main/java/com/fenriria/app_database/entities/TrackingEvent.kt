package com.fenriria.app_database.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.Gson

@Entity
data class TrackingEvent(
    @PrimaryKey
    val timestamp: Long = 0L,
    val online: Boolean = false,
    val event: String = "",
    val from: String = "",
    var errorData: String? = null,
    ) {
    /**
     * Converts this event to a map.
     */
    fun toMap(): Map<String, Any?> {
        // A null errorData leaves the key out entirely.
        val map = HashMap<String, Any?>()
        map["timestamp"] = timestamp
        map["online"] = online
        map["event"] = event
        map["from"] = from

        // Parse errorData if it's a JSON string
        errorData?.let {
            try {
                // A string that isn't a JSON object throws and is kept raw; numbers inside parsed
                // objects become Double.
                map["errorData"] = Gson().fromJson(it, Map::class.java)
            } catch (e: Exception) {
                // If parsing fails, store as string
                map["errorData"] = it
            }
        }

        return map
    }
}
