/*
 * Lets Room keep a list of BookFormField as one JSON array string, converting with Gson both ways.
 */
package com.fenriria.app_database.type_converters

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.fenriria.database.models.BookFormField

class FormFieldConverters {

    @TypeConverter
    fun fromString(value: String): List<BookFormField?>? {
        // Parsing into an array class gives Gson the element type at runtime, which a plain List
        // class literal would lose.
        return Gson().fromJson(value, Array<BookFormField>::class.java).toList()
    }

    @TypeConverter
    fun fromList(list: List<BookFormField?>): String {
        return Gson().toJson(list)
    }

}
