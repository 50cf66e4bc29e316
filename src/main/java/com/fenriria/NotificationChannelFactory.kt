package com.fenriria

import android.app.NotificationChannel

object NotificationChannelFactory {
    /**
     * Static so Java callers can call create without going through the object instance.
     */
    @JvmStatic
    fun create(id: String?, name: CharSequence?, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    @JvmStatic
    fun m() {
    }
}
