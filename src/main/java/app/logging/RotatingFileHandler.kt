package app.logging

import java.io.File
import java.io.FileOutputStream
import java.io.FilterOutputStream
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.StreamHandler

/**
 * java.util.logging handler writing to "pattern.0" … "pattern.(count-1)", with "pattern.0" the
 * newest. A file that reaches limit bytes, or forceFlush, moves every file one generation up and
 * starts a new "pattern.0". Without append, the files of an earlier run are moved up at start.
 */
class RotatingFileHandler(
    pattern: String,
    private val limit: Int,
    count: Int,
    append: Boolean
) : StreamHandler() {

    private val files = (0 until maxOf(count, 1)).map { File("$pattern.$it") }
    private var written = 0L

    init {
        level = Level.ALL
        encoding = "UTF-8"
        files[0].parentFile?.mkdirs()
        if (append)
            open(true)
        else
            rotate()
    }

    @Synchronized
    override fun publish(record: LogRecord?) {
        super.publish(record)
        super.flush()
        if (limit > 0 && written >= limit)
            rotate()
    }

    // Flushes and, when the current file holds any record, closes it and starts a new one.
    @Synchronized
    fun forceFlush() {
        super.flush()
        if (written > 0)
            rotate()
    }

    private fun open(append: Boolean) {
        written = if (append) files[0].length() else 0L
        setOutputStream(object : FilterOutputStream(FileOutputStream(files[0], append)) {
            override fun write(b: Int) {
                out.write(b)
                written++
            }

            override fun write(b: ByteArray, off: Int, len: Int) {
                out.write(b, off, len)
                written += len
            }
        })
    }

    private fun rotate() {
        super.close()
        files.last().delete()
        for (i in files.size - 2 downTo 0) {
            if (files[i].exists())
                files[i].renameTo(files[i + 1])
        }
        open(false)
    }
}
