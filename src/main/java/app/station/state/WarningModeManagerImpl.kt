/*
 * Decides whether warning mode is on and whether a popup is owed, using restriction settings and
 * the time since a reference moment. loadWarningConfig turns the restrictions into a config held
 * in a state flow. updateWarningMode reads that config and moves two boolean flags, which are
 * exposed as state flows and written to the key-value store so they survive restarts. applyMode
 * runs both steps in order, with the last successful sync time as the reference. Once on, the mode
 * stays on until the config becomes inactive, a caller forces it off, or reset runs.
 */
package app.station.state

import android.content.Context
import app.cache.DateTimeUtils
import app.network.NetworkClock
import app.storage.KeyValueStore
import app.support2.VaultApiUtils
import com.velmeria.vault.station_manager.objects.SyncTimeStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import galnotro.GalnoTro
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class WarningModeManagerImpl(
    private val emmManager: RestrictionsProvider,
    private val sharedPref: KeyValueStore
) : WarningModeManager {

    companion object {
        private const val LAST_WARNING_MODE_FLAG_KEY = "lastWarningModeFlag"
        private const val LAST_WARNING_MODE_NEED_POPUP_KEY = "lastWarningModeNeedPopupFlag"
    }

    /**
     * Holds the config last stored by loadWarningConfig; every check reads its current value.
     */
    private val warningConfigState = MutableStateFlow(WarningModeConfig())

    /**
     * Initial flag values are read from the stored preferences.
     */
    private val warningModeFlag = MutableStateFlow(
        sharedPref.getBoolean(LAST_WARNING_MODE_FLAG_KEY)
    )
    /**
     * Set only when warning mode switches on. It is cleared by clearPopupFlag, reset, or the mode
     * being turned off.
     */
    private val needPopupFlag = MutableStateFlow(
        sharedPref.getBoolean(
            LAST_WARNING_MODE_NEED_POPUP_KEY
        )
    )

    private fun isWarningTriggered(curTime: Date, lastWarningTime: Date): Boolean {
        // saves us from computing unnecessary dates if critical time is off
        if (!warningConfigState.value.isCriticalTimeValid &&
            !warningConfigState.value.isDurationInRange
        ) {
            return false
        }

        // Either the 24-hour fallback or the critical-time-or-duration check is enough to trigger.
        return isOlderThanOneDay(curTime, lastWarningTime) ||
                isCriticalTimeReached(curTime, lastWarningTime)
    }

    private fun updateFlag(
        flow: MutableStateFlow<Boolean>,
        value: Boolean,
        toLog: Boolean = false
    ) {
        // A write, and any log entry, happens only on a real change, so repeated equal updates
        // emit no duplicate events.
        if (flow.value != value) {
            flow.value = value
            if (toLog) {
                if (value) {
                    GalnoTro.logAction(
                        "quality:stationmanager - Warning Mode On",
                        "StationManager.WarningModeOn"
                    )
                } else {
                    GalnoTro.logAction(
                        "quality:stationmanager - Warning Mode Off",
                        "StationManager.WarningModeOff"
                    )
                }
            }
        }
    }

    private fun isAfterLastWarning(criticalTime: Date?, lastWarningTime: Date): Boolean {
        // A critical time that could not be built never counts as after.
        return (criticalTime != null) && criticalTime.after(lastWarningTime)
    }

    /**
     * Duration applies only when no critical time can be built for today, and a zero duration
     * never triggers. Example: duration 3 and 3 hours between returns true.
     */
    private fun isDurationExceeded(todayCriticalTime: Date?, curTime: Date, lastWarningTime: Date): Boolean {
        // hoursBetween can return null; in that case the duration rule does not trigger.
        val hoursSinceUpdate = DateTimeUtils.hoursBetween(lastWarningTime, curTime)
        val duration = warningConfigState.value.duration
        return todayCriticalTime == null && hoursSinceUpdate != null
                && duration != null && duration != 0
                && hoursSinceUpdate >= duration
    }

    private fun isCriticalTimeReached(curTime: Date, lastWarningTime: Date): Boolean {
        // Builds a critical moment from the configured time of day and curTime. If it falls after
        // the last warning, the mode triggers; for example, a moment of 09:00 with a last warning
        // at 08:00 triggers. Otherwise the duration rule is tried.
        val todayCriticalTime =
            DateTimeUtils.applyTimeOfDay(warningConfigState.value.criticalTimeOfDayHHMM, curTime)

        return isAfterLastWarning(todayCriticalTime, lastWarningTime) ||
                isDurationExceeded(todayCriticalTime, curTime, lastWarningTime)
    }

    private fun isOlderThanOneDay(curTime: Date, lastWarningTime: Date): Boolean {
        // The fallback applies only when no in-range duration is set. Hours are truncated, so 23.9
        // hours gives 23 and does not trigger, while 30 hours does. Because of abs, a last warning
        // 24 or more hours in the future also triggers.
        if (!warningConfigState.value.isDurationInRange) {
            val hours = TimeUnit.MILLISECONDS.toHours(curTime.time - lastWarningTime.time).toInt()
            if (abs(hours) >= 24) {
                return true
            }
        }
        return false
    }

    private fun persistFlags() {
        // Both flags are written together, so storage always matches the flows after each update
        // path.
        sharedPref.putBoolean(LAST_WARNING_MODE_FLAG_KEY, warningModeFlag.value)
        sharedPref.putBoolean(LAST_WARNING_MODE_NEED_POPUP_KEY, needPopupFlag.value)
    }

    override fun getLastWarningModeFlag(): Boolean {
        // Reads storage rather than the flow, so it reflects only what was last persisted.
        return sharedPref.getBoolean(LAST_WARNING_MODE_FLAG_KEY)
    }

    override fun warningConfig(): StateFlow<WarningModeConfig> {
        return warningConfigState
    }

    override fun clearPopupFlag() {
        updateFlag(needPopupFlag, false)
        persistFlags()
    }

    override fun warningModeFlagState(): StateFlow<Boolean> {
        return warningModeFlag
    }

    override fun loadWarningConfig(context: Context): WarningModeConfig {
        val restrictions = emmManager.getWarningModeSettings(context)
        // A missing key falls back to an empty string, and a value of any other type makes the
        // cast throw.
        val enabledVal = (restrictions["VaultStationManagerWarningModeEnabled"] ?: "") as String
        val timeOfDayVal = (restrictions["VaultStationManagerWarningModeCriticalTimeOfDay"]
            ?: "") as String
        // Both texts are passed through truncate with a limit of 1000; a null result becomes an
        // empty string.
        val popupText = VaultApiUtils.truncate(
            restrictions["VaultStationManagerWarningModePopupText"] as String?, 1000, true) ?: ""

        val bannerText = VaultApiUtils.truncate(
            restrictions["VaultStationManagerWarningModeBannerText"] as String?, 1000, true) ?: ""

        // When the duration is absent it stays null, which makes the duration out of range and
        // leaves the 24-hour fallback in effect.
        val duration = restrictions["VaultStationManagerWarningModeDuration"]
                as Int?

        return WarningModeConfig(
            enabledVal,
            timeOfDayVal,
            popupText,
            bannerText,
            duration
        ).also { warningConfigState.value = it }
    }

    override fun popupFlagState(): StateFlow<Boolean> {
        return needPopupFlag
    }

    override fun updateWarningMode(
        forceOff: Boolean,
        lastWarningTime: Date?,
        curTime: Date
    ): Boolean {
        // If there is no warning configured disable warning mode
        if (!warningConfigState.value.isWarningActive) {
            // Only the warning flag change is logged; the popup change is not.
            updateFlag(warningModeFlag, false, true)
            updateFlag(needPopupFlag, false)
            persistFlags()

            return warningModeFlag.value
        }

        // Callers can force warning mode off.
        if (forceOff) {
            updateFlag(warningModeFlag, false, true)
            updateFlag(needPopupFlag, false)
            persistFlags()

            return warningModeFlag.value
        }

        // If there is no case of a prior warning or a current triggered warning due to time then
        // we need to do nothing.
        val shouldTurnWarningModeOn =
            lastWarningTime == null || isWarningTriggered(curTime, lastWarningTime)
        // Only an off-to-on change raises the popup. If the mode is already on, a new trigger
        // leaves a cleared popup cleared.
        if (shouldTurnWarningModeOn && !warningModeFlag.value) {
            updateFlag(needPopupFlag, true)
            updateFlag(warningModeFlag, true, true)
        }

        // Flags are persisted even when nothing changed.
        persistFlags()
        return warningModeFlag.value
    }

    /**
     * Reloads the EMM warning settings and re-evaluates the mode against the last successful sync.
     */
    override fun applyMode(context: Context) {
        loadWarningConfig(context)
        // If no successful sync time exists, the null reference turns warning mode on right away
        // whenever the config is active.
        updateWarningMode(false, SyncTimeStore.getLastSuccessfulSyncTime(context), NetworkClock.currentTime())
    }

    override fun reset() {
        // clearPopupFlag persists on its own. The later persist records the warning flag going
        // off, which is not logged here.
        clearPopupFlag()
        updateFlag(warningModeFlag, false)
        persistFlags()
    }
}
