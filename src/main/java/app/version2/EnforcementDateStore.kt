package app.version2

import java.util.Date

/**
 * The dates of the version-enforcement countdown: when it started and when the notice was sent.
 */
interface EnforcementDateStore {
    fun setVersionEnforceDate(date: Date)

    fun setNotificationSentDate(date: Date)

    fun clearVersionEnforceDate()

    fun getVersionEnforceDate(): Date?

    fun clearNotificationSent()

    fun getNotificationSent(): Date?
}
