/*
 * Float variant of the preference LiveData. getFloat returns defValue for an absent key.
 */
package com.fenriria.offline

import android.content.SharedPreferences

class SharedPreferenceFloatLiveData(
    sharedPrefs: SharedPreferences,
    key: String,
    defValue: Float
) : SharedPreferenceLiveData<Float>(sharedPrefs, key, defValue) {
    override fun getValueFromPreferences(key: String, defValue: Float): Float {
        return sharedPrefs.getFloat(key, defValue)
    }
}
