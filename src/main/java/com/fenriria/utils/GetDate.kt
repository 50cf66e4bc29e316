/*
 * Formats epoch milliseconds, truncated from Double to Long, with a SimpleDateFormat pattern in
 * the default locale and time zone.
 */
package com.fenriria.utils

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar

fun getDate(milliSeconds: Double, dateFormat: String): String {
    val formatter: DateFormat = SimpleDateFormat(dateFormat)
    val calendar: Calendar = Calendar.getInstance()
    calendar.timeInMillis = milliSeconds.toLong()
    return formatter.format(calendar.time)
}
