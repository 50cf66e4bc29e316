/*
 * Stores a list of subscription models as one JSON string under a caller-chosen key in the
 * "default" SharedPreferences file, and reads it back. Writes go through setItems, which drops
 * duplicates before serializing. getList parses with the Gson type token and returns an empty list
 * when the key is absent, empty or unparseable. getListLiveData wraps getList: observers get the
 * stored list on becoming active and again whenever that key changes. clearAll removes the key,
 * which also notifies those observers.
 */
package com.fenriria.services

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.lifecycle.LiveData
import com.google.gson.Gson
import timber.log.Timber

class SubscriptionListStore(
    private val context: Context,
    private val key: String
) {
    private val sharedPreferences: SharedPreferences by lazy {
        context.getSharedPreferences("default", Context.MODE_PRIVATE)
    }

    /**
     * Replaces the list with [items], de-duplicated and persisted as a single JSON blob.
     */
    fun setItems(items: List<UserAppSubscriptionModel>) {
        saveList(items)
    }

    private fun saveList(list: List<UserAppSubscriptionModel>) {
        // distinct uses the model's data-class equality, so entries with the same productId and
        // expiresAt collapse into one.
        val jsonString = Gson().toJson(list.distinct())
        sharedPreferences.edit {
            putString(key, jsonString)
        }
    }

    fun getListLiveData(): LiveData<List<UserAppSubscriptionModel>> {
        // Emits the stored list while observed and follows changes to [key]
        return object : LiveData<List<UserAppSubscriptionModel>>() {
            private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changedKey ->
                if (changedKey == key) value = getList()
            }

            override fun onActive() {
                value = getList()
                sharedPreferences.registerOnSharedPreferenceChangeListener(listener)
            }

            override fun onInactive() {
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener)
            }
        }
    }

    fun getList(): List<UserAppSubscriptionModel> {
        val jsonString = sharedPreferences.getString(key, null)

        if (jsonString.isNullOrEmpty())
            return listOf()

        return try {
            Gson().fromJson(jsonString, SubscriptionListTypeToken().type)
        } catch (e: Exception) {
            Timber.e(e, "Error parsing list")
            listOf()
        }
    }

    fun clearAll() {
        sharedPreferences.edit {
            remove(key)
        }
    }
}
