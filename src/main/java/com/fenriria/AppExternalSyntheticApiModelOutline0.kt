package com.fenriria

import android.app.NotificationChannel

object AppExternalSyntheticApiModelOutline0 {
    /**
     * Static so Java callers can call m without going through the object instance.
     */
    @JvmStatic
    fun m(id: String?, name: CharSequence?, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    @JvmStatic
    fun m() {
    }
}
