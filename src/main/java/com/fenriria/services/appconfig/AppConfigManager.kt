package com.fenriria.services.appconfig

import com.fenriria.services.kv.KeyValueStore
import kotlinx.coroutines.flow.Flow
import timber.log.Timber

/**
 * True only when the key exists, its value is a map, and that map's status is not "no_change".
 */
fun Map<String, *>.containsValidNewData(key: String): Boolean {
    val containsKey = containsKey(key)
    val containsValidValue = this[key] is Map<*, *>
    if (!containsValidValue)
        // A missing key and a non-map value log the same message.
        Timber.e("dataNotChangedForKey => $key: ${this[key]}")
    val dataNotChangedForKey = (this[key] as? Map<*, *>)?.get("status") == "no_change"
    if (dataNotChangedForKey)
        Timber.e("dataNotChangedForKey => $key: ${this[key]}")
    return containsKey && containsValidValue && !dataNotChangedForKey
}

/** Checks whether the map contains valid new data */
fun Map<*, *>.containsValidNewData(): Boolean {
    // A map without a status entry counts as new data.
    return this["status"] != "no_change"
}

fun CacheKey.writeText(text: String, store: KeyValueStore) {
    store.put(key, text)
}

fun CacheKey.readText(store: KeyValueStore) = store.get(key)

fun CacheKey.getFlow(store: KeyValueStore): Flow<String?> {
    return store.getFlow(key)
}
