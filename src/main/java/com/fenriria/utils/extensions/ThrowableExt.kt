/*
 * Reports a throwable to both Timber and Crashlytics, adding the optional message as a Crashlytics
 * log line before the exception is recorded.
 */
package com.fenriria.utils.extensions

import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber

fun Throwable.sendToCrashlytics(logMessage: String? = null) {
    Timber.e(this, logMessage)
    FirebaseCrashlytics.getInstance().apply {
        if (logMessage != null) {
            log(logMessage)
        }
        recordException(this@sendToCrashlytics)
    }

}
