/*
 * Base for loggers: log() passes an entry to the subclass's write() only when isLoggable accepts
 * its level, and formatEntry renders an entry as text for subclasses that call it.
 */
package app.logging

import app.logging.cipher.CipherLogProvider
import app.logging.model.LogEntry

abstract class AbstractLogger(
    private val formatter: CipherLogProvider? = null
) {
    private val name = "galnotro"
    open val tag: String = "galnotro"
    private val lineSeparator = "\n"

    fun log(logEntry: LogEntry) {
        if (!isLoggable(logEntry.level)) {
            return
        }
        write(logEntry)
    }

    // Passes the entry through the provider only when the subclass opts in and one is set.
    protected open fun formatEntry(logEntry: LogEntry): String {
        return if (usesFormatter()) {
            // A null provider falls back to the plain toString text even when usesFormatter
            // returns true.
            formatter?.encrypt(logEntry.toString()) ?: logEntry.toString()
        } else {
            logEntry.toString()
        }
    }

    protected open fun usesFormatter(): Boolean = false

    protected abstract fun isLoggable(level: Int): Boolean
    protected abstract fun write(logEntry: LogEntry)
}
