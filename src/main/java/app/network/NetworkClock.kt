/*
 * Keeps one synced pair, a server date and the uptime at which it was seen, in memory. It also
 * persists the pair through KeyValueStore so it can be used after a process restart.
 * syncWithServer replaces the pair, while currentTime reloads the stored pair when none exists in
 * memory. Until setPreferences is called, saves do nothing and loads return -1.
 */
package app.network

import android.os.SystemClock
import app.storage.KeyValueStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Estimates the server time from the last server date seen plus the device uptime elapsed since.
 */
object NetworkClock {
    private val gmtZone = TimeZone.getTimeZone("GMT")
    /**
     * SimpleDateFormat is not thread-safe, which is why parseHttpDate locks on it.
     */
    private val httpDateFormat: SimpleDateFormat = SimpleDateFormat(
        "EEE, d MMM yyyy HH:mm:ss Z",
        Locale.US
    ).apply { timeZone = gmtZone }
    /**
     * Milliseconds of uptime that must pass between persisted writes.
     */
    private var maxDriftMs = 60000
    private var preferences: KeyValueStore? = null
    private var lastSavedUptime: Long = 0L
    private var uptimeSupplier: () -> Long = { SystemClock.elapsedRealtime() }
    private var syncDate: Date = Date()
    private var syncUptime: Long = 0L

    private fun savePreference(key: String, value: Long) {
        preferences?.putLong(key, value)
    }

    private fun loadPreference(key: String): Long {
        return preferences?.getLong(key) ?: -1L
    }

    fun parseHttpDate(str: String): Date? {
        return try {
            synchronized(httpDateFormat) { httpDateFormat.parse(str) }
        } catch (ignored: Throwable) {
            null
        }
    }

    fun setPreferences(pref: KeyValueStore) {
        preferences = pref
    }

    @Synchronized
    fun currentTime(): Date {
        val elapsed = uptimeSupplier()
        // syncUptime of zero means no sync has happened in this process yet.
        if (syncUptime == 0L) {
            val savedTime = loadPreference("lastNetworkTime")
            val savedUptime = loadPreference("lastRecordedNetworkUptime")

            if (savedTime <= 0L || savedUptime <= 0L) {
                return Date()
            }

            // Uptime went backwards, so the device rebooted since the saved sync.
            if (elapsed < savedUptime) {
                return Date()
            }

            syncDate = Date(savedTime)
            syncUptime = savedUptime
        }
        // For example, a server time of 12:00:00 seen at uptime 5000 ms, read again at uptime
        // 65000 ms, gives 12:01:00.
        return Date(syncDate.time + (elapsed - syncUptime))
    }

    @Synchronized
    fun syncWithServer(time: Date) {
        syncDate = time
        syncUptime = uptimeSupplier()

        // With maxDriftMs at 60000 and the last save at uptime 10000, a sync at uptime 50000
        // updates memory only, while one at 70001 also persists. The first sync always persists.
        if (syncUptime - lastSavedUptime > maxDriftMs || lastSavedUptime == 0L) {
            savePreference("lastNetworkTime", syncDate.time)
            savePreference("lastRecordedNetworkUptime", syncUptime)
            lastSavedUptime = syncUptime
        }
    }
}
