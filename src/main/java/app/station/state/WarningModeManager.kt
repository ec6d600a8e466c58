/*
 * Warning-mode state: its config, mode flag and popup flag can be observed as StateFlows.
 * updateWarningMode takes a force-off switch, the last warning time and the current time, and
 * returns a Boolean.
 */
package app.station.state

import android.content.Context
import kotlinx.coroutines.flow.StateFlow
import java.util.Date

interface WarningModeManager {
    fun getLastWarningModeFlag(): Boolean
    fun warningConfig(): StateFlow<WarningModeConfig>
    fun clearPopupFlag()
    fun warningModeFlagState(): StateFlow<Boolean>
    fun loadWarningConfig(context: Context): WarningModeConfig
    fun popupFlagState(): StateFlow<Boolean>
    fun updateWarningMode(forceOff: Boolean, lastWarningTime: Date?, curTime: Date): Boolean
    fun reset()
    fun applyMode(context: Context)
}
