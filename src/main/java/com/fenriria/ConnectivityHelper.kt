/*
 * Connectivity checks: each call builds a new NetworkHelper on the context and returns its
 * isOnline result.
 */
package com.fenriria

import android.app.Application
import android.content.Context

fun Application.isInternetAvailable(): Boolean {
    return applicationContext.isOnline()
}

fun Context.isOnline(): Boolean {
    val helper = NetworkHelper(this)
    return helper.isOnline()
}
