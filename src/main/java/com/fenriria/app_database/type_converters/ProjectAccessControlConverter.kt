/*
 * Converts a nullable ProjectAccessControl column to and from JSON text with Gson, passing null
 * straight through both ways.
 */
package com.fenriria.app_database.type_converters

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.fenriria.offline.ProjectAccessControl

class ProjectAccessControlConverter {

    @TypeConverter
    fun fromString(value: String?): ProjectAccessControl? {
        if (value == null) return null
        // Malformed JSON is caught and printed and gives null, so the read does not throw out of
        // Room.
        return try {
            Gson().fromJson(value, ProjectAccessControl::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    @TypeConverter
    fun toString(value: ProjectAccessControl?): String? {
        if (value == null) return null
        return Gson().toJson(value)
    }
}
