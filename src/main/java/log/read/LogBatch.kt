package log.read

import app.logging.cipher.CipherLogProvider
import java.io.File

/**
 * Reads one log file a few records at a time for the upload. commit drops the records that were
 * sent from the file, so a later read (or a later upload run) starts after them; finish deletes
 * the file.
 */
class LogBatch(private val file: File, private val cipher: CipherLogProvider) {

    fun read(maxLines: Int, decrypt: Boolean): LogBatchResult {
        val content = file.readText()
        val lines = mutableListOf<String>()
        var offset = 0
        while (lines.size < maxLines) {
            val end = content.indexOf(LogFileSource.RECORD_BOUNDARY, offset)
            if (end < 0)
                break
            val record = content.substring(offset, end)
            offset = end + LogFileSource.RECORD_BOUNDARY.length
            if (record.isBlank())
                continue
            // A record that does not decrypt is passed on as it is; the uploader drops non-JSON lines.
            lines.add(if (decrypt) runCatching { cipher.decrypt(record) }.getOrDefault(record) else record)
        }
        val endOfFile = LogFileSource.records(content.substring(offset)).isEmpty()
        return LogBatchResult(lines, offset, endOfFile)
    }

    fun commit(offset: Int) {
        file.writeText(file.readText().substring(offset))
    }

    fun finish() {
        file.delete()
    }
}

class LogBatchResult(
    private val batchLines: List<String>,
    private val offset: Int,
    private val endOfFile: Boolean
) {
    fun lines(): List<String> = batchLines

    fun nextOffset(): Int = offset

    fun isEndOfFile(): Boolean = endOfFile
}
