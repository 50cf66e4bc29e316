/*
 * Lets Room keep a map of names to SubscriptionMetadata as a JSON object string, converting with
 * Gson both ways.
 */
package com.fenriria.app_database.type_converters

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenriria.app_database.entities.SubscriptionMetadata
import java.lang.reflect.Type

class SubscriptionMetadataConverter {

    @TypeConverter
    fun fromString(value: String): Map<String,SubscriptionMetadata> {
        // The TypeToken keeps the generic key and value types, so Gson builds SubscriptionMetadata
        // values rather than generic maps.
        val mapType: Type = object : TypeToken<Map<String, SubscriptionMetadata>>() {}.type
        return Gson().fromJson(value, mapType)
    }

    @TypeConverter
    fun toString(value: Map<String,SubscriptionMetadata>): String {
        return Gson().toJson(value)
    }
}
