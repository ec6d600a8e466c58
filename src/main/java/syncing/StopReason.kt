/*
 * Builds a readable log text for a WorkManager stop reason: the name of the matching WorkInfo
 * constant, followed by the raw code in parentheses.
 */
package syncing

import androidx.work.WorkInfo

/**
 * A WorkManager stop reason code with its name, for the log.
 */
class StopReason(private val code: Int) {
    override fun toString(): String {
        // The branches compare against WorkInfo's own constants, so the names follow the library's
        // values. A code that none of them matches, such as a newer reason, becomes UNKNOWN.
        val name = when (code) {
            WorkInfo.STOP_REASON_CANCELLED_BY_APP -> "CANCELLED_BY_APP"
            WorkInfo.STOP_REASON_PREEMPT -> "PREEMPT"
            WorkInfo.STOP_REASON_TIMEOUT -> "TIMEOUT"
            WorkInfo.STOP_REASON_DEVICE_STATE -> "DEVICE_STATE"
            WorkInfo.STOP_REASON_CONSTRAINT_BATTERY_NOT_LOW -> "CONSTRAINT_BATTERY_NOT_LOW"
            WorkInfo.STOP_REASON_CONSTRAINT_CHARGING -> "CONSTRAINT_CHARGING"
            WorkInfo.STOP_REASON_CONSTRAINT_CONNECTIVITY -> "CONSTRAINT_CONNECTIVITY"
            WorkInfo.STOP_REASON_CONSTRAINT_DEVICE_IDLE -> "CONSTRAINT_DEVICE_IDLE"
            WorkInfo.STOP_REASON_CONSTRAINT_STORAGE_NOT_LOW -> "CONSTRAINT_STORAGE_NOT_LOW"
            WorkInfo.STOP_REASON_QUOTA -> "QUOTA"
            WorkInfo.STOP_REASON_BACKGROUND_RESTRICTION -> "BACKGROUND_RESTRICTION"
            WorkInfo.STOP_REASON_APP_STANDBY -> "APP_STANDBY"
            WorkInfo.STOP_REASON_USER -> "USER"
            WorkInfo.STOP_REASON_SYSTEM_PROCESSING -> "SYSTEM_PROCESSING"
            WorkInfo.STOP_REASON_ESTIMATED_APP_LAUNCH_TIME_CHANGED -> "ESTIMATED_APP_LAUNCH_TIME_CHANGED"
            else -> "UNKNOWN"
        }
        // The number is kept even when the name is known, so the log still carries the exact
        // value.
        return "$name ($code)"
    }
}
