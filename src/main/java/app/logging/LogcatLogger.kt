/*
 * Forwards every entry's message to logcat under the base tag, with no level filtering or
 * formatting.
 */
package app.logging

import android.util.Log
import app.logging.model.LogEntry

class LogcatLogger : AbstractLogger() {
    override fun isLoggable(level: Int): Boolean {
        return true
    }

    override fun write(logEntry: LogEntry) {
        Log.println(logEntry.level, tag, logEntry.message)
    }
}
