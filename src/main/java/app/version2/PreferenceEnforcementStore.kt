/*
 * Persists the enforcement start date and the notification-sent date in PreferenceStore as
 * epoch-millisecond longs, one key each, behind the EnforcementDateStore interface; readers get
 * null when the stored long is -1, and clearing removes the key.
 */
package app.version2

import app.cache.PreferenceStore
import java.util.Date

object PreferenceEnforcementStore : EnforcementDateStore {

    private val VERSION_ENFORCE_DATE = "VersionEnforceDate"
    private val NOTIFICATION_SENT = "NotificationSent"

    override fun setVersionEnforceDate(date: Date) {
        writeDate(date, VERSION_ENFORCE_DATE)
    }

    override fun setNotificationSentDate(date: Date) {
        writeDate(date, NOTIFICATION_SENT)
    }

    override fun clearVersionEnforceDate() {
        clearPreference(VERSION_ENFORCE_DATE)
    }

    override fun getVersionEnforceDate(): Date? {
        return readDate(VERSION_ENFORCE_DATE)
    }

    override fun clearNotificationSent() {
        clearPreference(NOTIFICATION_SENT)
    }

    override fun getNotificationSent(): Date? {
        return readDate(NOTIFICATION_SENT)
    }

    private fun clearPreference(key: String) {
        PreferenceStore.remove(key)
    }

    private fun readDate(key: String): Date? {
        val time = PreferenceStore.getLong(key)
        // A stored -1 maps to null rather than to one millisecond before the epoch.
        return if (time == -1L) null else Date(time)
    }

    private fun writeDate(
        date: Date,
        key: String,
    ) {
        val time = date.time
        PreferenceStore.putLong(key, time)
    }
}
