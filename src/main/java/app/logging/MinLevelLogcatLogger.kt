/*
 * Forwards messages to logcat under the base tag, dropping entries below minLevel; for example,
 * minLevel 4 drops VERBOSE (2) and DEBUG (3).
 */
package app.logging

import android.util.Log
import app.logging.model.LogEntry

class MinLevelLogcatLogger(private val minLevel: Int) : AbstractLogger() {
    override fun isLoggable(level: Int): Boolean {
        return level >= minLevel
    }

    override fun write(logEntry: LogEntry) {
        Log.println(logEntry.level, tag, logEntry.message)
    }
}
