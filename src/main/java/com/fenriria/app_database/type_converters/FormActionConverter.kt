/*
 * Lets Room keep a list of FormModelAction as one JSON array string, converting with Gson both
 * ways.
 */
package com.fenriria.app_database.type_converters

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.fenriria.app_database.entities.FormModelAction

class FormActionConverter {

    @TypeConverter
    fun fromString(value: String): List<FormModelAction?>? {
        // Parsing into an array class gives Gson the element type at runtime, which a plain List
        // class literal would lose.
        return Gson().fromJson(value, Array<FormModelAction>::class.java).toList()
    }

    @TypeConverter
    fun fromList(list: List<FormModelAction?>): String {
        return Gson().toJson(list)
    }

}
