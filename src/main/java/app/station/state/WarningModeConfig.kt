/*
 * Derives warning mode switches from raw settings. A mode string equal to the configured enabled
 * value, ignoring case, enables the mode. The mode is then active if a critical time parses or a
 * positive, in-range duration is set.
 */
package app.station.state

import app.cache.DateTimeUtils
import app.config.WarningModeDefaults

data class WarningModeConfig(
    private val modeStr: String = "",
    val criticalTimeOfDayHHMM: String = "",
    val popupText: String = "",
    val bannerText: String = "",
    val duration: Int? = null
) {
    val isEnabled = modeStr.equals(WarningModeDefaults.enabledModeValue(), ignoreCase = true)
    val isCriticalTimeValid = DateTimeUtils.parseTimeOfDay(criticalTimeOfDayHHMM) != null
    /**
     * Accepts 0 through 8760 hours. For example, 8760 passes and 8761 fails.
     */
    val isDurationInRange = duration != null && duration >= 0 && duration < 8761
    private val isDurationPositive = (duration != null) && duration > 0
    val isWarningActive =
        isEnabled && (isCriticalTimeValid || (isDurationInRange && isDurationPositive))
}
