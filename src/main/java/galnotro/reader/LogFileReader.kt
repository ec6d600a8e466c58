package galnotro.reader

import app.logging.cipher.CipherLogProvider
import log.read.LogFileSource
import java.io.File

/**
 * Reads every log file of a folder, oldest first, and returns the decrypted records, one a line.
 */
class LogFileReader(private val dir: File, private val cipher: CipherLogProvider) {

    fun read(): ByteArray =
        LogFileSource.listLogFiles(dir)
            .flatMap { LogFileSource.records(it.readText()) }
            .joinToString("\n") { cipher.decrypt(it) }
            .toByteArray(Charsets.UTF_8)
}
