/*
 * Lets Room keep a list of SectionMetadata as a JSON array string, and reads empty or unparsable
 * text as an empty list.
 */
package com.fenriria.app_database.type_converters

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.fenriria.app_database.entities.SectionMetadata

class SectionMetadataConverter {

    @TypeConverter
    fun fromString(value:String): List<SectionMetadata> {
        // An empty string returns an empty list before Gson is called.
        if(value.isEmpty()) return arrayListOf()
        try {
            return Gson().fromJson(value, Array<SectionMetadata>::class.java).toList()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        // Reached only when parsing threw; the stack trace is printed and an empty list is
        // returned.
        return arrayListOf()
    }

    @TypeConverter
    fun toString(value: List<SectionMetadata>): String {
        return Gson().toJson(value)
    }

}
