/*
 * Holds one captured log entry and maps Android's integer log levels to a Priority. Any value
 * other than the six Log constants becomes UNKNOWN.
 */
package com.fenriria.core.logging

import android.util.Log
import java.util.Date

data class InMemoryLog(
    val tag: String,
    val timestamp: Date,
    val message: String,
    val priority: Priority
) {
    /**
     * DEBUG is declared before VERBOSE, so ordinal order differs from Log's numeric order.
     */
    enum class Priority {
        DEBUG, VERBOSE, INFO, WARN, ERROR, ASSERT, UNKNOWN;

        companion object {
            fun fromInt(value: Int): Priority {
                return when (value) {
                    Log.DEBUG -> DEBUG
                    Log.VERBOSE -> VERBOSE
                    Log.INFO -> INFO
                    Log.WARN -> WARN
                    Log.ERROR -> ERROR
                    Log.ASSERT -> ASSERT
                    else -> UNKNOWN
                }
            }
        }
    }
}
