/*
 * Reads a string-set preference for SharedPreferenceLiveData, returning defValue for an absent key
 * and an empty set if getStringSet yields null.
 */
package com.fenriria.offline

import android.content.SharedPreferences

class SharedPreferenceStringSetLiveData(
    sharedPrefs: SharedPreferences, key: String,
    defValue: Set<String>
)
    : SharedPreferenceLiveData<Set<String>>(sharedPrefs, key, defValue)
{
    override fun getValueFromPreferences(key: String, defValue: Set<String>) = sharedPrefs.getStringSet(key, defValue).orEmpty()
}
