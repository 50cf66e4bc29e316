/*
 * Reads field values as strings from database snapshots, JSON objects and maps, and decides
 * whether a variant's conditions match a record. Each matchesConditions overload looks up every
 * condition field by its id, passes that string to compareField, and combines the results by the
 * conjunction.
 */
@file:JvmName("ItemsModelKt")

package com.fenriria.database.models

import com.google.firebase.database.DataSnapshot
import org.json.JSONObject

/**
 * A null key gives false rather than querying the snapshot; the JSONObject and Map versions follow
 * the same rule.
 */
fun DataSnapshot.contains(key: String?): Boolean {
    return key?.let { hasChild(it) } ?: false
}
/**
 * A missing child has a null value, which the template turns into the text "null", while the
 * JSONObject version returns an empty string.
 */
fun DataSnapshot.getStringValue(key: String): String {
    return "${child(key).value}"
}

fun JSONObject.getStringValue(key: String): String {
    return if(has(key)) "${get(key)}" else ""
}

fun JSONObject.contains(key: String?): Boolean {
    return key?.let { has(it) } ?: false
}

fun Map<String, Any>.getStringValue(key: String): String {
    return "${get(key)}"
}

fun Map<String, Any>.contains(key: String?): Boolean {
    return key?.let { containsKey(key) } ?: false
}

fun matchesConditions(variantsModel: VariantsModel, snapshot: DataSnapshot): Boolean {
    var conjunction = variantsModel.conditions?.conjunction ?: ""
    var fields = variantsModel.conditions?.fields ?: listOf()
    // With "all", the list must be non-empty and every field must pass, so 2 of 3 passing gives
    // false. With "any", the search stops at the first passing field. A missing or other
    // conjunction returns false.
    when(conjunction) {
        "all" -> {
            var size = fields.size
            if(size == 0) return false

            return fields.map {
                it.compareField(snapshot.getStringValue(it.id))
            }.count { it } == size
        }
        "any" -> {
            return fields.firstOrNull {
                it.compareField(snapshot.getStringValue(it.id))
            } != null
        }
    }

    return false
}
/**
 * Same rules as the snapshot overload, but absent keys are compared as an empty string.
 */
fun matchesConditions(variantsModel: VariantsModel, snapshot: JSONObject): Boolean {
    var conjunction = variantsModel.conditions?.conjunction ?: ""
    var fields = variantsModel.conditions?.fields ?: listOf()
    when(conjunction) {
        "all" -> {
            var size = fields.size
            if(size == 0) return false

            return fields.map {
                it.compareField(snapshot.getStringValue(it.id))
            }.count { it } == size
        }
        "any" -> {
            return fields.firstOrNull {
                it.compareField(snapshot.getStringValue(it.id))
            } != null
        }
    }

    return false
}
