/*
 * Room entity that stores a named function call with its argument map saved as Gson JSON and a
 * creation time. newFunctionCall builds a record, and jsonBody decodes the stored JSON back into a
 * map.
 */
package com.fenriria.app_database.entities

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.google.gson.Gson
import timber.log.Timber
import java.util.UUID

@Entity
data class CachedFunctionCallEntity(
    @PrimaryKey
    val id: String = "",
    val functionName: String = "",
    val body: String = "",
    val timestamp: Long = 0
) {

    val jsonBody: Map<String, Any?>
        get() {
            return try {
                // Gson decodes into an untyped map, so JSON numbers come back as Double.
                // Unparseable text is logged and yields an empty map instead of throwing.
                Gson().fromJson(body, MutableMap::class.java) as Map<String, Any?>
            } catch (e: Exception) {
                Timber.e(e, "Error parsing json body")
                mapOf()
            }
        }

    companion object {
        @Ignore
        fun newFunctionCall(functionName: String, body: Map<String, Any>): CachedFunctionCallEntity {
            val bodyJson = Gson().toJson(body)
            val timestamp = System.currentTimeMillis()
            // The random UUID keeps ids distinct even for two calls to one function within the
            // same millisecond.
            val id = "${functionName}_${timestamp}_${UUID.randomUUID()}"
            return CachedFunctionCallEntity(
                id,
                functionName,
                bodyJson,
                timestamp)
        }
    }

}
