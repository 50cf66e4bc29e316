/*
 * Reads a String preference for SharedPreferenceLiveData, returning defValue for an absent key and
 * an empty string if getString yields null.
 */
package com.fenriria.offline

import android.content.SharedPreferences

class SharedPreferenceStringLiveData(
    sharedPrefs: SharedPreferences, key: String,
    defValue: String
)
    : SharedPreferenceLiveData<String>(sharedPrefs, key, defValue)
{
    override fun getValueFromPreferences(key: String, defValue: String): String {
        return sharedPrefs.getString(key, defValue).orEmpty()
    }
}
