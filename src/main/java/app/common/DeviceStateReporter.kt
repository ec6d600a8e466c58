/*
 * Reads power-related facts about the device and the process lifecycle state, and formats them
 * into a text report. Each query reads the PowerManager system service, which is looked up once at
 * construction. If that lookup fails, every power query returns null. describeState calls each
 * query in turn and joins the results.
 */
package app.common

import android.content.Context
import android.os.PowerManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import java.time.Duration

class DeviceStateReporter(
    private val context: Context,

) {
    /**
     * The as? cast turns a missing or mismatched service into null, so the power queries below
     * return null rather than throwing.
     */
    private val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager


    fun getBatteryDischargePrediction(): Duration? {
        return powerManager?.batteryDischargePrediction
    }

    fun getLifecycleState(): Lifecycle.State {
        // This is the lifecycle of the whole app process, not of any single activity.
        return ProcessLifecycleOwner.get().lifecycle.currentState
    }

    fun describeState(): String {
        val lifecycle = getLifecycleState()
        val isIgnoringBatteryOptimizations = isIgnoringBatteryOptimizations()
        val isInteractive = isInteractive()
        val isDeviceIdleMode = isDeviceIdleMode()
        val isPowerSaveMode = isPowerSaveMode()
        val getBatteryDischargePrediction = getBatteryDischargePrediction()

        // trimIndent strips the shared leading indentation so each line starts at column zero, and
        // null values print as the word null.
        return """
            Current Device State
            Lifecycle: $lifecycle
            isIgnoringBatteryOptimizations: $isIgnoringBatteryOptimizations
            isInteractive: $isInteractive
            isDeviceIdleMode: $isDeviceIdleMode
            isPowerSaveMode: $isPowerSaveMode
            getBatteryDischargePrediction: $getBatteryDischargePrediction
        """.trimIndent()
    }

    fun isDeviceIdleMode(): Boolean? {
        return powerManager?.isDeviceIdleMode
    }

    fun isIgnoringBatteryOptimizations(): Boolean? {
        // Asks about this app's own package only.
        return powerManager?.isIgnoringBatteryOptimizations(context.packageName)
    }

    fun isInteractive(): Boolean? {
        return powerManager?.isInteractive
    }

    fun isPowerSaveMode(): Boolean? {
        return powerManager?.isPowerSaveMode
    }
}
