// Stand-in for Firebase Cloud Functions: a callable by name. The request goes through the same
// JSON value rules as the wire (maps, lists, strings, numbers, booleans, null) before the function
// runs, and the answer comes back as HashMap/ArrayList values.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class HttpsCallableReference internal constructor(
    private val functions: FirebaseFunctions,
    private val name: String
) {
    fun call(data: Any? = null): Task<HttpsCallableResult> =
        Tasks.call(functions.executor) {
            HttpsCallableResult(toWire(CallableServer.run(name, toWire(data))))
        }
}

/** Copies a value as JSON would carry it; anything else cannot be encoded. */
internal fun toWire(value: Any?): Any? = when (value) {
    null, is String, is Number, is Boolean -> value
    is Map<*, *> -> HashMap<String, Any?>().also { m -> value.forEach { (k, v) -> m[k.toString()] = toWire(v) } }
    is Iterable<*> -> value.mapTo(ArrayList()) { toWire(it) }
    is Array<*> -> value.mapTo(ArrayList()) { toWire(it) }
    else -> throw IllegalArgumentException("Object cannot be encoded in JSON: $value")
}
