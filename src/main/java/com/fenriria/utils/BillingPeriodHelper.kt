/*
 * Turns ISO-8601 period strings such as "P1Y2M" into English text or into a length in
 * milliseconds, using java.time Period parsing. The two functions are independent. Null or empty
 * input gives "" or 0.
 */
package com.fenriria.utils

import java.time.LocalDateTime
import java.time.Period
import java.time.temporal.ChronoUnit
import timber.log.Timber

object BillingPeriodHelper {

    fun iso8601DurationToReadableString(duration: String?): String {

        return if (!duration.isNullOrEmpty()) {

            // If the string cannot be parsed, it is logged and the whole function returns ""
            // instead of throwing.
            val period: Period = try {
                Period.parse(duration)
            } catch (e: Exception) {
                Timber.e(e, "iso8601DurationToReadableString: $duration")
                return ""
            }
            // Only the year, month and day fields are read, so "P2W" parses to 14 days and reads
            // "14 days". Zero and negative fields are left out, so "P0D" gives "" and "P1Y2M"
            // gives "1 year 2 months".
            val year: Int = period.getYears()
            val month: Int = period.getMonths()
            val day: Int = period.getDays()
            val readable: MutableList<String> = mutableListOf()
            if (year > 0) {
                if (year == 1) {
                    readable.add("$year year")
                } else {
                    readable.add("$year years")
                }
            }

            if (month > 0) {
                if (month == 1) {
                    readable.add("$month month")
                } else {
                    readable.add("$month months")
                }
            }

            if (day > 0) {
                if (day == 1) {
                    readable.add("$day day")
                } else {
                    readable.add("$day days")
                }
            }
            readable.joinToString(" ")
        } else {
            ""
        }

    }

    fun iso8601DurationToTimeInMillis(duration: String?): Long {
        return if (!duration.isNullOrEmpty()) {
            // The length comes from adding the period to the current local date-time, so month
            // lengths follow today's calendar: "P1M" counted from January 15 spans 31 days.
            val currentDateTime = LocalDateTime.now()

            val period: Period = Period.parse(duration)
            val futureDateTime = currentDateTime.plus(period)
            val daysDifference =
                currentDateTime.until(futureDateTime, ChronoUnit.MILLIS).toLong()
            daysDifference
        } else {
            0L
        }
    }


}
