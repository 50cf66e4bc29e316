/*
 * Converts an UpdatedBy column to and from JSON text with Gson so Room can store it.
 */
package com.fenriria.app_database.type_converters

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.fenriria.ui.projects.UpdatedBy

class UpdatedByConverters {

    @TypeConverter
    fun fromString(value: String): UpdatedBy? {
        return Gson().fromJson(value, UpdatedBy::class.java)
    }

    @TypeConverter
    fun fromUpdatedBy(updatedBy: UpdatedBy?): String {
        // A null updatedBy is written as the JSON text null, not as a SQL null.
        return Gson().toJson(updatedBy)
    }
}
