/*
 * Pulls the nested map under a key and returns Failure when the key is missing, its value is not a
 * map, or it is marked no_change.
 */
@file:JvmName("MapParseResultKt")

package com.fenriria.services.appconfig

fun Map<String, *>.parseMapFromKey(key: String): MapParseResult {
    return if (containsValidNewData(key))
        (this[key] as? Map<String, Any>)?.let {
            MapParseResult.Success(it)
        } ?: MapParseResult.Failure("Data is not a valid map")
    else
        MapParseResult.Failure("Key not found or data is not valid")
}
