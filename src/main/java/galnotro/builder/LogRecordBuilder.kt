package galnotro.builder

import app.logging.model.LogEntry

/**
 * Builds the record of a plain message at a logcat priority.
 */
class LogRecordBuilder(private val level: Int, private val message: String) {
    fun build(): LogEntry = LogEntry(level, message)
}
