/*
 * Decides which version-update notice, if any, to show while the vault is one release ahead.
 * buildNotice turns the two stored dates into whole-day counts with daysBetween, and
 * buildNoticeForDays picks a phase: days 0–6, days 7–60, or anything else. Each phase returns an
 * ErrorMessage only when its own condition holds, otherwise null. Countdown messages report 67
 * minus the elapsed days, which reaches 0 on day 67, the same limit
 * VersionEnforcer.isPastEnforceLimit checks. enforcementState is shared with VersionEnforcer,
 * which writes it.
 */
package app.version2

import android.content.Context
import app.cache.ErrorMessage
import app.station.state.VersionEnforcementFlowDC
import com.velmeria.vault.station_manager.R
import com.velmeria.vault.station_manager.objects.AppDependencies
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.Date
import java.util.concurrent.TimeUnit

object EnforcementPolicy {

    /**
     * Latest versions and date published by VersionEnforcer.publishSyncEvent; stays null until the
     * first sync that finds the vault one release ahead.
     */
    val enforcementState = MutableStateFlow<VersionEnforcementFlowDC?>(null)

    fun buildNotice(
        currentAppVersion: Version,
        currentVaultVersion: Version,
        currentDate: Date,
        appComps: AppDependencies,
        context: Context,
    ): ErrorMessage? {
        val daysSinceFirstAppLaunch = getDaysSinceStart(appComps, currentDate)
        // totalDays spans the enforcement start to the notification-sent date, and daysUntilEnd
        // counts whole days since the notification-sent date; both are null when that date is
        // missing, even if a start date exists.
        val totalDays = getTotalDays(appComps)
        val daysUntilEnd = getDaysUntilEnd(appComps, currentDate)

        return if (daysSinceFirstAppLaunch != null) {
            buildNoticeForDays(
                currentAppVersion,
                currentVaultVersion,
                daysSinceFirstAppLaunch,
                totalDays,
                daysUntilEnd,
                appComps,
                context,
            )
        } else null
    }

    fun buildNoticeForDays(
        currentAppVersion: Version,
        currentVaultVersion: Version,
        daysSinceFirstAppLaunch: Long,
        totalDays: Long?,
        daysUntilEnd: Long?,
        appComps: AppDependencies,
        context: Context,
    ): ErrorMessage? {
        return when {
            // Negative day counts match no range and fall to the else branch, along with day 61
            // onward.
            daysSinceFirstAppLaunch in 0L..6L -> {
                buildPendingMessage(appComps, context, currentAppVersion)
            }

            daysSinceFirstAppLaunch in 7L..60L -> {
                buildWarningIfDue(
                    currentAppVersion,
                    currentVaultVersion,
                    daysSinceFirstAppLaunch,
                    totalDays,
                    context,
                )
            }

            else -> {
                buildOverdueNotice(
                    currentAppVersion,
                    currentVaultVersion,
                    daysSinceFirstAppLaunch,
                    daysUntilEnd,
                    context,
                )
            }
        }
    }

    private fun buildPendingMessage(
        appComps: AppDependencies,
        context: Context,
        currentAppVersion: Version,
    ): ErrorMessage? {
        // During the first week the notice appears only while no notification-sent date is stored.
        return if (hasNoEndDate(appComps)) {
            buildUpdateNotice(currentAppVersion, context)
        } else null
    }

    private fun buildOverdueNotice(
        currentAppVersion: Version,
        currentVaultVersion: Version,
        daysSinceStart: Long,
        daysUntilEnd: Long?,
        context: Context,
    ): ErrorMessage? {
        // Past day 60 the countdown shows only once at least one whole day has passed since the
        // notification-sent date; with none stored it stays silent.
        return if (isPositive(daysUntilEnd)) {
            buildCountdownNotice(currentAppVersion, currentVaultVersion, daysSinceStart, context)
        } else null
    }

    fun isInWarningWindow(
        daysSinceFirstAppLaunch: Long,
        totalDays: Long,
    ): Boolean {
        // totalDays not exceeding the current count means the notification-sent date is not later
        // than today, both measured from the same start.
        return daysSinceFirstAppLaunch >= 7L &&
            daysSinceFirstAppLaunch <= 60L &&
            totalDays <= daysSinceFirstAppLaunch
    }

    fun crossesMilestone(daysSinceFirstAppLaunch: Long, totalDays: Long?): Boolean {
        if (totalDays == null) return false
        if (!isInWarningWindow(daysSinceFirstAppLaunch, totalDays)) return false

        // A total below the first milestone shows the notice immediately.
        if (totalDays < 7L) return true

        // A notice is due when the next milestone after today differs from the next one after the
        // notification-sent day. Example: totalDays 8 and today 13 give 17 versus 12, so true;
        // today 10 gives 12 versus 12, so false.
        val milestones = listOf(7, 12, 17, 22, 27, 32, 37, 42, 47, 52, 57, 60)

        val currentMilestone = milestones
            .firstOrNull { it > daysSinceFirstAppLaunch }

        val futureMilestone = milestones
            .firstOrNull { it > totalDays }

        // Because totalDays is at least 7 and at most 60 here, futureMilestone is null only when
        // totalDays is 60, and then no further notice is due.
        return futureMilestone != null && currentMilestone != futureMilestone
    }

    private fun buildWarningIfDue(
        currentAppVersion: Version,
        currentVaultVersion: Version,
        daysSinceFirstAppLaunch: Long,
        totalDays: Long?,
        context: Context,
    ): ErrorMessage? {
        return if (crossesMilestone(daysSinceFirstAppLaunch, totalDays)) {
            buildCountdownNotice(
                currentAppVersion,
                currentVaultVersion,
                daysSinceFirstAppLaunch,
                context,
            )
        } else null
    }

    fun hasNoEndDate(appComps: AppDependencies): Boolean =
        appComps.enforcementDateStore.getNotificationSent() == null

    fun isPositive(daysUntilEnd: Long?): Boolean =
        daysUntilEnd != null && daysUntilEnd > 0L

    fun buildUpdateNotice(
        currentAppVersion: Version,
        context: Context,
    ) = ErrorMessage(
        title = context.getString(R.string.status_bar_version_update_required),
        message = context.getString(
            R.string.trouble_getting_full_audit_trail,
            currentAppVersion.displayVersion,
        ),
    )

    fun buildCountdownNotice(
        currentAppVersion: Version,
        currentVaultVersion: Version,
        daysSinceStart: Long,
        context: Context,
    ): ErrorMessage {
        val currentAppVersionString = currentAppVersion.versionString
        val currentVaultVersionString = currentVaultVersion.versionString
        val currentVaultDisplayVersion = currentVaultVersion.displayVersion

        // The fourth argument is days left before the limit: day 12 gives 55, day 65 gives 2.
        return ErrorMessage(
            title = context.getString(R.string.disabling_audit_entries),
            message = context.getString(
                R.string.station_on_old_version_audit_trail_warning,
                currentAppVersionString,
                currentVaultVersionString,
                60 - daysSinceStart + 7,
                currentVaultDisplayVersion,
            ),
        )
    }

    fun getDaysSinceStart(
        appComps: AppDependencies,
        currentDate: Date,
    ): Long? {
        val start = appComps.enforcementDateStore.getVersionEnforceDate()
        return if (start != null) {
            daysBetween(start, currentDate)
        } else null
    }

    fun getTotalDays(appComps: AppDependencies): Long? {
        val start = appComps.enforcementDateStore.getVersionEnforceDate()
        val end = appComps.enforcementDateStore.getNotificationSent()
        return if (start != null && end != null) {
            daysBetween(start, end)
        } else null
    }

    fun getDaysUntilEnd(
        appComps: AppDependencies,
        currentDate: Date,
    ): Long? {
        val end = appComps.enforcementDateStore.getNotificationSent()
        return if (end != null) {
            daysBetween(end, currentDate)
        } else null
    }

    /**
     * Whole days truncated toward zero by TimeUnit: 36 hours gives 1 and −9.5 hours gives 0, so a
     * start set to the next midnight still counts as day 0 that afternoon. Negative once laterDate
     * precedes earlierDate by a full day.
     */
    fun daysBetween(earlierDate: Date, laterDate: Date): Long {
        val diffMs = laterDate.time - earlierDate.time
        return TimeUnit.MILLISECONDS.toDays(diffMs)
    }
}
