/*
 * Persists three sync timestamps as formatted strings in PreferenceStore: the start of the current
 * sync, the last attempt and the last success. It derives elapsed minutes from them against
 * NetworkClock time. SyncManager writes the start and attempt times when a sync begins. After an
 * error-free sync, it records that start time, moved back by a random jitter, as the last success.
 * Reads return null when a key was never written or has been removed by clearSyncTimes.
 */
package com.velmeria.vault.station_manager.objects

import android.content.Context
import app.cache.PreferenceStore
import app.network.NetworkClock
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs

abstract class SyncTimeStore {
    companion object {
        private var startCurrentSyncKey = "startCurrentSyncTimeKey"
        private var lastAttemptedSyncKey = "lastAttemptedSyncTimeKey"
        private var lastSuccessfulSyncKey = "lastSuccessfulSyncTimeKey"

        fun clearSyncTimes(context: Context) {
            PreferenceStore.remove(lastSuccessfulSyncKey, context)
            PreferenceStore.remove(lastAttemptedSyncKey, context)
            PreferenceStore.remove(startCurrentSyncKey, context)
        }

        fun recordJitteredSuccessfulSync(date: Date, context: Context) {
            val calendar = Calendar.getInstance()
            calendar.time = date
            // Move the time back by a random 0 to 300 seconds
            calendar.add(Calendar.SECOND, -(0..300).random())
            setLastSuccessfulSyncTime(calendar.time, context)
        }

        fun getLastAttemptedSyncTime(context: Context): Date? {
            return readSyncTime(lastAttemptedSyncKey, context)
        }

        fun getLastSuccessfulSyncTime(context: Context): Date? {
            return readSyncTime(lastSuccessfulSyncKey, context)
        }

        fun getStartCurrentSyncTime(context: Context): Date {
            // When no start time is stored, the current network time is used, so callers always
            // receive a date.
            return readSyncTime(startCurrentSyncKey, context) ?: NetworkClock.currentTime()
        }

        private fun readSyncTime(key: String, context: Context): Date? {
            val dateStr = PreferenceStore.getString(key, context)
            return if (!dateStr.isNullOrEmpty()) {
                // The pattern carries no zone, so parsing uses the default time zone, as
                // writeSyncTime does when formatting. A malformed string throws ParseException.
                val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US)
                dateFormat.parse(dateStr)
            } else {
                null
            }
        }

        fun getTimeDifferenceMillis(startTime: Date, endTime: Date): Long {
            // The result is absolute, so the order of the two arguments does not matter.
            return abs(endTime.time - startTime.time)
        }

        fun getMinutesBetween(currentTime: Long, previousTime: Long): Int {
            // Truncates toward zero, so 119,999 ms gives 1 minute. A previousTime later than
            // currentTime gives a negative count.
            return TimeUnit.MILLISECONDS.toMinutes(currentTime - previousTime).toInt()
        }

        fun getMinutesSinceLastAttempt(context: Context): Int? {
            val lastAttempt = getLastAttemptedSyncTime(context)
            return if (lastAttempt != null) {
                val currentTime = NetworkClock.currentTime().time
                getMinutesBetween(currentTime, lastAttempt.time)
            } else {
                null
            }
        }

        fun getMinutesSinceLastSuccess(context: Context): Int? {
            val lastSuccess = getLastSuccessfulSyncTime(context)
            return if (lastSuccess != null) {
                val currentTime = NetworkClock.currentTime().time
                getMinutesBetween(currentTime, lastSuccess.time)
            } else {
                null
            }
        }

        fun isSyncOverdue(appComps: AppDependencies): Boolean {
            val lastAttempt = getMinutesSinceLastAttempt(appComps.context)
            // Overdue when no attempt was ever recorded or more than 20 minutes have passed;
            // exactly 20 minutes is not overdue.
            return lastAttempt == null || lastAttempt > 20
        }

        fun setLastSuccessfulSyncTime(newDate: Date, context: Context) {
            writeSyncTime(lastSuccessfulSyncKey, newDate, context)
        }

        fun setLastAttemptedSyncTime(newDate: Date, context: Context) {
            writeSyncTime(lastAttemptedSyncKey, newDate, context)
        }

        fun setStartCurrentSyncTime(newDate: Date, context: Context) {
            writeSyncTime(startCurrentSyncKey, newDate, context)
        }

        private fun writeSyncTime(key: String, newSyncTime: Date, context: Context) {
            // A new formatter on each call means no SimpleDateFormat instance is shared between
            // threads; the stored string keeps millisecond precision.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US)
            val formattedDate = dateFormat.format(newSyncTime)
            PreferenceStore.putString(key, formattedDate, context)
        }
    }
}
