/*
 * Maps the gap between the vault version and the app's minimum version to an error, a published
 * state, or a reset. checkSyncState finds how many releases the vault is ahead: two or more yields
 * an immediate error; exactly one yields an error after day 67 of the window, and otherwise
 * publishes the state and records a start date; zero or less clears both stored dates. The start
 * date is written only once per window, so day counts in EnforcementPolicy keep running from the
 * first lagging sync.
 */
package app.version2

import app.station.state.VersionEnforcementFlowDC
import app.version.VaultVersionResponse
import com.velmeria.vault.station_manager.objects.AppDependencies
import com.velmeria.vault.station_manager.errors.VaultStationManagerError
import error.display.StationManagerError
import java.util.Calendar
import java.util.Date

object VersionEnforcer {

    /**
     * Check if currentDate exceeds the enforcement limit based on daysSinceStart.
     */
    fun isPastEnforceLimit(
        currentAppVersion: Version,
        vaultVersion: Version,
        currentDate: Date,
        appComps: AppDependencies,
    ): Boolean {
        val daysSinceStart = EnforcementPolicy.getDaysSinceStart(appComps, currentDate)
        // True for the vault exactly one release ahead and at least 68 days since the start date;
        // until then EnforcementPolicy shows countdown notices.
        return currentAppVersion.isNewerThan(vaultVersion) &&
            daysSinceStart != null &&
            daysSinceStart > 67L
    }

    /**
     * Returns the date of the first moment of the next day after the provided date.
     */
    fun getNextDayStart(date: Date): Date {
        // Uses the device's default time zone, so midnight is local: 14:30 on one day becomes
        // 00:00 on the next.
        val calendar = Calendar.getInstance()
        calendar.time = date

        // Set time to 00:00:00
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        // Move to the next day
        calendar.add(Calendar.DAY_OF_YEAR, 1)

        return calendar.time
    }


    fun buildVaultVersionError(
        appVersion: Version,
        vaultVersion: Version,
    ) = StationManagerError(
        VaultStationManagerError(203030),
        "com.velmeria.station_manager.sync",
    ).apply {
        putArg("AppVersion", appVersion.versionString)
        putArg("VaultVersion", vaultVersion.versionString)
    }

    fun buildVaultMismatchError(
        appVersion: Version,
        vaultVersion: Version,
    ) = StationManagerError(
        VaultStationManagerError(203031),
        "com.velmeria.station_manager.sync",
    ).apply {
        putArg("AppVersion", appVersion.versionString)
        putArg("VaultVersion", vaultVersion.versionString)
    }

    fun publishSyncEvent(
        currentAppVersion: Version,
        currentVaultVersion: Version,
        currentDate: Date,
        appComps: AppDependencies,
    ) {
        val enforcementFlow = VersionEnforcementFlowDC(
            date = currentDate,
            currentAppVersion = currentAppVersion,
            currentVaultVersion = currentVaultVersion,
        )

        EnforcementPolicy.enforcementState.value = enforcementFlow
        ensureEndDate(appComps, currentDate)
    }

    /**
     * Compares the app and vault versions: returns an error when the vault is two or more releases
     * ahead, or one release ahead past the enforcement limit; otherwise publishes the sync event
     * (vault one release ahead) or clears the stored enforcement dates.
     */
    fun checkSyncState(
        vaultVersionResponse: VaultVersionResponse,
        currentDate: Date,
        appComps: AppDependencies,
    ): StationManagerError? {

        // If either version is missing nothing is checked and the stored dates are left untouched.
        val currentAppVersion: Version? = appComps.versionFetcher.getMinimumVersion()
        val currentVaultVersion: Version? = vaultVersionResponse.vaultVersionInfo
        if (currentAppVersion != null && currentVaultVersion != null) {
            // The two-release check must come first: isPastEnforceLimit and isNewerThan match only
            // a gap of exactly one, so a larger gap would otherwise fall to the clearing branch.
            return if (currentAppVersion.isAtLeastTwoNewerThan(currentVaultVersion)) {
                buildVaultVersionError(currentAppVersion, currentVaultVersion)
            } else if (isPastEnforceLimit(
                    currentAppVersion,
                    currentVaultVersion,
                    currentDate,
                    appComps,
                )
            ) {
                buildVaultMismatchError(currentAppVersion, currentVaultVersion)
            } else if (currentAppVersion.isNewerThan(currentVaultVersion)) {
                publishSyncEvent(
                    currentAppVersion,
                    currentVaultVersion,
                    currentDate,
                    appComps,
                )
                null
            } else {
                // A vault equal to or behind the app's minimum version ends any window, so a later
                // lag starts counting afresh.
                clearEnforcementDates(appComps)
                null
            }
        }
        return null
    }

    fun clearEnforcementDates(appComps: AppDependencies) {
        appComps.enforcementDateStore.clearVersionEnforceDate()
        appComps.enforcementDateStore.clearNotificationSent()
    }

    fun ensureEndDate(appComps: AppDependencies, currentDate: Date) {
        if (appComps.enforcementDateStore.getVersionEnforceDate() == null) {
            // Starting from the next midnight rather than now aligns day counts to calendar days;
            // an existing date is kept so repeated syncs do not restart the window.
            appComps.enforcementDateStore.setVersionEnforceDate(getNextDayStart(currentDate))
        }
    }
}
