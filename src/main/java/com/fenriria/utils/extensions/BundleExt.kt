/*
 * Collects every String value in a Bundle, including those inside nested Bundles, into one flat
 * map and logs the result before returning it.
 */
package com.fenriria.utils.extensions

import android.os.Bundle
import timber.log.Timber

fun Bundle.getAllStringsMap(): Map<String, String> {
    val map = mutableMapOf<String, String>()
    for (key in keySet()) {
        val value = get(key)
        if(value is String) {
            map[key] = value
        }
        if(value is Bundle) {
            // Nested keys share one namespace with outer keys, so on a clash whichever is written
            // last wins.
            map.putAll(value.getAllStringsMap())
        }
    }
    Timber.d("getAllStringsMap: $map")
    return map
}
