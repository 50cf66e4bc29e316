/*
 * Converts a FormActionDetails column to and from JSON text with Gson so Room can store it, and
 * neither direction takes a null value.
 */
package com.fenriria.app_database.type_converters

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.fenriria.database.models.FormActionDetails

class FormActionDetailsConverter {

    @TypeConverter
    fun fromString(value: String): FormActionDetails {
        return Gson().fromJson(value, FormActionDetails::class.java)
    }

    @TypeConverter
    fun fromData(data: FormActionDetails): String {
        return Gson().toJson(data)
    }
}
