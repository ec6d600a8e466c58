package log.read

import java.io.File

/**
 * The log files of a folder, oldest first.
 */
object LogFileSource {
    // FileLogger writes this after every record.
    const val RECORD_BOUNDARY = "\n--galnotro boundary--\n"

    fun listLogFiles(dir: File): MutableList<File> =
        (dir.listFiles()?.filter { it.isFile } ?: emptyList())
            .sortedWith(compareBy<File>({ it.lastModified() }, { it.name }))
            .toMutableList()

    // The records of a file's text, without the boundaries and empty pieces.
    fun records(content: String): List<String> =
        content.split(RECORD_BOUNDARY).filter { it.isNotBlank() }
}
