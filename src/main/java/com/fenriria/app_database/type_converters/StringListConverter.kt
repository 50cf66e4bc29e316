package com.fenriria.app_database.type_converters

import androidx.room.TypeConverter

/**
 * Stores a string list as one comma-joined string, so ["a","b"] becomes "a,b"; an empty string
 * reads back as [""].
 */
class StringListConverter {

    @TypeConverter
    fun fromString(value: String): List<String> {
        return value.split(",")
    }

    @TypeConverter
    fun toString(value: List<String>): String {
        return value.joinToString(",")
    }
}
