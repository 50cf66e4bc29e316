/*
 * Lets Room keep a DefaultChildHeader column as JSON text by converting with Gson in both
 * directions, building a new Gson on each call.
 */
package com.fenriria.app_database.type_converters

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.fenriria.database.models.DefaultChildHeader

class FileDataConverters {

    @TypeConverter
    fun fromDefaultChildHeader(value: DefaultChildHeader?): String? {
        val gson = Gson()
        // A null header is written as the JSON text null, not as a SQL null.
        return gson.toJson(value)
    }

    @TypeConverter
    fun toDefaultChildHeader(value: String?): DefaultChildHeader? {
        val gson = Gson()
        return gson.fromJson(value, DefaultChildHeader::class.java)
    }
}
