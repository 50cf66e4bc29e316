/*
 * Stores strings in a private SharedPreferences file named by storeName. put writes one key and
 * commits it at once. get treats blank values as missing. getFlow emits the key's current value,
 * then emits again whenever a change listener reports that same key, and unregisters the listener
 * when collection stops.
 */
package com.fenriria.services.kv

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

class KeyValueStore(context: Context, storeName: String) {

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(storeName, Context.MODE_PRIVATE)

    fun put(key: String, value: String) {
        with(sharedPreferences.edit()) {
            putString(key, value)
            // commit() writes synchronously on the calling thread, so put returns only after the
            // value is persisted.
            commit()
        }
    }

    fun get(key: String): String? {
        val value = sharedPreferences.getString(key, null)
        // Empty or whitespace-only strings read back as null, so a stored "  " looks the same as
        // an absent key.
        return if (value.isNullOrBlank()) null else value
    }

    fun getFlow(key: String): Flow<String?> = callbackFlow {
        // Emit the current value first
        trySend(get(key))

        // Listen for changes
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changedKey ->
            if (changedKey == key) {
                trySend(get(key))
            }
        }

        sharedPreferences.registerOnSharedPreferenceChangeListener(listener)

        // Cleanup when flow collector stops
        awaitClose {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }
}
