/*
 * Null-returning JSONObject lookups for keys that are absent, hold JSON null, or hold a value of
 * another type.
 */
package com.fenriria.utils.extensions

import org.json.JSONObject

fun JSONObject.getOrNull(key: String): Any? {
    if (!this.has(key) || this.isNull(key)) return null
    return this.get(key)
}

fun JSONObject.getJSONObjectOrNull(key: String): JSONObject? {
    if (!this.has(key)) return null
    // optJSONObject returns null when the value is not an object, so a string under the key also
    // gives null.
    return this.optJSONObject(key)
}
