/*
 * Writes log entries to rotating files under rootPath/log through a java.util.logging Logger that
 * has a single handler. Entries below minLevel are dropped. write() maps the Android priority to a
 * JUL level and runs the entry text through LogCipher.default. It then formats the whole entry
 * through the provider, because usesFormatter returns true. Each file record is the message
 * followed by the boundary separator.
 */
package app.logging

import android.util.Log
import java.util.logging.Formatter
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger
import app.logging.cipher.CipherLogProvider
import app.logging.cipher.LogCipher
import app.logging.model.LogEntry
import galnotro.LogConfig

class FileLogger(
    private val minLevel: Int = 2,
    rootPath: String,
    formatter: CipherLogProvider? = null,
    fileSize: Int = LogConfig.default.fileSize(),
    fileCount: Int = 10
) : AbstractLogger(formatter), FlushableLogger {
    private val logger: Logger = LogToFileLogger()
    private val handler: RotatingFileHandler = RotatingFileHandler("$rootPath/log", fileSize, fileCount, false)

    // Maps android.util.Log priorities onto java.util.logging levels.
    private fun toJulLevel(level: Int): Level {
        // Uses the standard android.util.Log constants; for example Log.WARN (5) becomes WARNING,
        // and any non-standard value falls to FINEST.
        return when (level) {
            Log.VERBOSE -> Level.FINER
            Log.DEBUG -> Level.FINE
            Log.INFO -> Level.INFO
            Log.WARN -> Level.WARNING
            Log.ERROR -> Level.SEVERE
            Log.ASSERT -> Level.SEVERE
            else -> Level.FINEST
        }
    }

    init {
        // Level.ALL keeps the logger itself from dropping records, so minimum-level filtering
        // happens in isLoggable.
        logger.level = Level.ALL
        handler.formatter = object : Formatter() {
            override fun format(logRecord: LogRecord): String {
                return logRecord.message + boundary()
            }
        }
        logger.addHandler(handler)
    }

    override fun flush() {
        handler.forceFlush()
    }

    override fun isLoggable(level: Int): Boolean {
        // With the default minLevel 2 (Log.VERBOSE), every standard priority passes; minLevel 5
        // keeps only WARN, ERROR and ASSERT.
        return level >= minLevel
    }

    override fun write(logEntry: LogEntry) {
        val level = toJulLevel(logEntry.level)
        // Replaces the text on the passed-in entry itself, so the caller's LogEntry holds the
        // transformed text afterwards.
        logEntry.text = LogCipher.default.encrypt(logEntry.text)
        logger.log(level, formatEntry(logEntry))
    }

    override fun usesFormatter(): Boolean {
        return true
    }

    // Separator appended after every record written to the file.
    protected fun boundary() = "\n--galnotro boundary--\n"
}
