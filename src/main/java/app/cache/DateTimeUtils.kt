/*
 * Static date and time helpers: parsing an ISO-8601 instant and showing it as a 12-hour string in
 * a chosen zone, formatting a date as a UTC timestamp, moving a date back to the latest given
 * HH:mm in GMT, counting whole hours between two dates, and turning a minute count into a
 * localized plural string. applyTimeOfDay relies on parseTimeOfDay to validate its input. Most
 * helpers wrap their work in runCatching, so bad input gives null instead of an exception. The
 * only shared state is the companion's GMT zone, ISO formatter, time-of-day regex and two fixed
 * format fields.
 */
package app.cache

import android.content.Context
import com.velmeria.vault.station_manager.R
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

abstract class DateTimeUtils {

    companion object {

        private val gmtZone = TimeZone.getTimeZone("GMT")

        private val isoFormatter = DateTimeFormatter.ISO_INSTANT
        fun getIsoFormatter() = isoFormatter

        fun formatIsoInstant(string: String, zone: TimeZone? = null): String? =
            runCatching {
                // Any parse failure, such as a string with no zone designator, becomes null
                // through getOrNull. Example: "2020-03-05T14:30:00Z" with the GMT zone gives
                // "2020-03-05 02:30 PM GMT"; with no zone, the device default zone is used.
                val date = Date.from(Instant.from(DateTimeFormatter.ISO_INSTANT.parse(string)))
                val format: DateFormat = SimpleDateFormat("yyyy-MM-dd hh:mm a z", Locale.US)
                format.timeZone = zone ?: TimeZone.getDefault()
                format.format(date)
            }.getOrNull()

        @Suppress("unused")
        private val rfc1123Format = SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US)
            .also { it.timeZone = gmtZone }

        @Suppress("unused")
        private val utcFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US)
            .also { it.timeZone = gmtZone }

        fun formatUtc(date: Date): String {
            val format: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            // The pattern has no zone field, so "Z" is added by hand; it is correct only because
            // the format is set to UTC. Example: epoch 0 gives "1970-01-01T00:00:00.000Z".
            return format.format(date) + "Z"
        }

        /**
         * Sets the time of day [criticalTimeOfDay] (HH:mm, GMT) on [curDateTime] and
         * returns the latest such time which is less than or equal to [curDateTime].
         * @return Date that has the criticalTimeOfDay, or null if time is invalid.
         */
        fun applyTimeOfDay(criticalTimeOfDay: String, curDateTime: Date): Date? =
            runCatching {
                // An invalid time string makes the lambda return null, and getOrNull passes that
                // null through.
                val (hour, minute) = parseTimeOfDay(criticalTimeOfDay) ?: return@runCatching null

                // The calendar uses GMT, so HH:mm is read as GMT wall-clock time whatever the
                // device zone is; milliseconds are kept from curDateTime.
                val cal = Calendar.getInstance(gmtZone).also { it.time = curDateTime }
                cal.set(Calendar.HOUR_OF_DAY, hour)
                cal.set(Calendar.MINUTE, minute)
                cal.set(Calendar.SECOND, 0)

                // Go back a day if it's after current date
                if (cal.time.after(curDateTime))
                    // Example: curDateTime 2021-06-10 08:00 GMT with "09:30" first gives 06-10
                    // 09:30, which is later, so the result is 06-09 09:30; "07:15" stays on 06-10.
                    // An exactly equal time is not moved.
                    cal.add(Calendar.DAY_OF_MONTH, -1)

                cal.time
            }.getOrNull()

        @Suppress("unused")
        fun hoursBetween(start: Date?, end: Date?): Int? {
            return if (end != null && start != null) {
                val durationInMs = end.time - start.time
                // toHours truncates, so 150 minutes gives 2; a duration under one hour, zero or
                // negative gives null.
                val durationInHours = TimeUnit.MILLISECONDS.toHours(durationInMs).takeIf { it > 0 }
                durationInHours?.toInt()
            } else {
                null
            }
        }

        fun formatDuration(minutes: Int, context: Context): String {
            return context.resources.getQuantityString(R.plurals.minutes, minutes, minutes)
                .let {
                    when {
                        minutes < 60 -> it
                        else -> {
                            // Integer division already rounds down, so floor changes nothing: 135
                            // minutes gives 2 hours and the remaining 15 minutes are dropped.
                            val hours = kotlin.math.floor((minutes / 60).toDouble()).toInt()
                            context.resources.getQuantityString(R.plurals.hours, hours, hours)
                        }
                    }
                }
        }

        /**
         * Each part takes one or two digits and the whole string must match, so "7:5" passes and
         * "07:30:00" fails.
         */
        private val timeOfDayPattern = Regex("^(\\d{1,2}):(\\d{1,2})$")

        /**
         * @return Pair of hour, minute from the criticalTimeOfDay, or null for an invalid criticalTimeOfDay
         */
        fun parseTimeOfDay(str: String): Pair<Int, Int>? =
            runCatching {
                // When nothing matches, !! throws; runCatching turns that into null, just as it
                // does for the out-of-range exception below. "24:00" gives null and "9:05" gives
                // (9, 5).
                val (hh, mm) = timeOfDayPattern.find(str)!!.destructured
                val hour = hh.toInt()
                val minute = mm.toInt()
                if (hour in 0..23 && minute in 0..59) {
                    // runCatching is inline, so this return leaves parseTimeOfDay directly with
                    // the pair instead of going through getOrNull.
                    return Pair(hh.toInt(), mm.toInt())
                }
                else throw NumberFormatException("Invalid CriticalTimeOfDay format $str, expected format is HH:mm.")
            }.getOrNull()

    }
}
