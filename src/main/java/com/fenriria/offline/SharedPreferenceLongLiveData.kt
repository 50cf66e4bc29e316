/*
 * Supplies a Long preference to SharedPreferenceLiveData through getLong, which returns defValue
 * when the key is absent.
 */
package com.fenriria.offline

import android.content.SharedPreferences

class SharedPreferenceLongLiveData(
    sharedPrefs: SharedPreferences, key: String,
    defValue: Long
)
    : SharedPreferenceLiveData<Long>(sharedPrefs, key, defValue)
{
    override fun getValueFromPreferences(key: String, defValue: Long): Long {
        return sharedPrefs.getLong(key, defValue)
    }
}
