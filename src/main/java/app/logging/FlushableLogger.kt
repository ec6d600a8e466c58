package app.logging

/**
 * A sink whose buffered records can be pushed out to a finished file on demand, so the uploader
 * can copy every file written so far (FileLogger).
 */
interface FlushableLogger {
    fun flush()
}
