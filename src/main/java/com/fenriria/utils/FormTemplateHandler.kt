/*
 * Fills a text template by replacing each __key__ placeholder with a value taken from profile
 * fields, context values, a schema map or the signed-in user. handleFormTemplate extracts the keys
 * and runs replaceValue once per distinct key on the running output. The user id, location and
 * distance lookups are open, so a subclass can supply them.
 */
package com.fenriria.utils

import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.fenriria.database.myLat
import com.fenriria.database.myLon
import timber.log.Timber

open class FormTemplateHandler(
    val profileFields: Map<String, Any> = mapOf(),
    val contextValuesMap: Map<String, Any> = mapOf(),
    val schemaMap: Map<String, Any>? = null
) {

    fun getKeys(input: String): Set<String> = getKeysWithUnderscores(input).toSet()

    fun handleFormTemplate(input: String): String {
        if (input.isBlank()) return ""
        // The set removes duplicates but keeps both the snake_case and camelCase variants. A
        // variant only changes the text if the text also contains that form.
        val keys = getKeys(input)
        Timber.e("handleFormTemplate: keys: $input, $keys")
        var output = input
        keys.forEach { key ->
            output = replaceValue(key, output)
        }
        return output
    }

    fun replaceValue(key: String, input: String): String {
        Timber.e("replaceValue: key: $key, input: $input ${profileFields.keys}")
        var value: String? = when (val valueType = getTemplateValueType(key)) {
            is TemplateValueType.UserProfileField -> {
                // A "user." prefix is removed before the profile lookup, so "user.firstName" reads
                // profileFields["firstName"].
                var field = valueType.key
                if (field.contains("user.")) {
                    field = field.replace("user.", "")
                }
                profileFields[field]?.toString()
            }

            is TemplateValueType.UserID -> {
                getUserId()
            }

            is TemplateValueType.UserLocation -> {
                getUserLocation()
            }

            is TemplateValueType.UserDistance -> {
                getDistance()
            }

            is TemplateValueType.Other -> {
                // Lookup order is the key without "context.", then the full key, then "title" for
                // "name", then the schema map. The schema map is also used when the context value
                // is an empty string.
                val newKey = key.replace("context.", "")
                var value = contextValuesMap[newKey]
                if (value == null) {
                    value = contextValuesMap[key]
                }
                if (value == null && newKey == "name") {
                    value = contextValuesMap["title"]
                }

                if (value == null && schemaMap != null) {
                    value = schemaMap[newKey] ?: schemaMap[key]
                } else if (value is String && value.isEmpty() && schemaMap != null) {
                    value = schemaMap[newKey] ?: schemaMap[key]
                }
                value?.toString()
            }
        }

        // A trailing ".0" is removed, so 3.0 becomes "3". A key with no value is replaced with "".
        if (value != null && value.endsWith(".0")) {
            value = value.removeSuffix(".0")
        }
        return input.replace("__${key}__", value ?: "")
    }

    open fun getUserLocation(): String = "(lat: $myLat, long: $myLon)"

    open fun getDistance(): String {
        // Both coordinates must be present and parse as numbers, otherwise the result is "".
        val latValue = contextValuesMap["lat"]?.toString()?.toDoubleOrNull()
        val lngValue = contextValuesMap["lng"]?.toString()?.toDoubleOrNull()
        Log.e("getDistance", "myLat: $myLat, myLon: $myLon, latValue: $latValue, lngValue: $lngValue")
        return if (latValue != null && lngValue != null) {
            "${distance(myLat, myLon, latValue, lngValue)} miles"
        } else {
            ""
        }
    }

    open fun getUserId(): String = FirebaseAuth.getInstance().currentUser?.uid ?: ""

    fun getTemplateValueType(key: String): TemplateValueType {
        return when {
            // Distance names are checked first, with case-sensitive matching. Any other key
            // containing "user" becomes an id, a location or a profile field, and everything else
            // is Other.
            key.equals("user.distance", false)
                    || key.equals("user_distance", false)
                    || key.equals("userDistance", false)
                -> TemplateValueType.UserDistance

            key.contains("user") -> if (key.equals("user.id", false)
                || key.equals("user.uid", false)
                || key.equals("user.userId", false)
            ) TemplateValueType.UserID else if (key.equals("user.location", false)
                || key.equals("user.coordinate", false)
            ) TemplateValueType.UserLocation else TemplateValueType.UserProfileField(
                key
            )

            else -> TemplateValueType.Other
        }
    }
}
