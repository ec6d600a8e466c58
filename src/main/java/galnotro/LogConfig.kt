package galnotro

/**
 * Sizes and limits of the app log: the rotating file size, the largest message kept, the upload
 * batch size and the endpoints whose requests do not trigger an upload.
 */
class LogConfig(private val fileSizeBytes: Int) {

    fun fileSize(): Int = fileSizeBytes

    companion object {
        val default = LogConfig(512 * 1024)

        fun maxMessageSize(): Int = 32 * 1024

        fun defaultBatchSize(): Int = 100

        // The upload itself goes to "client/log", so that request does not start another upload.
        fun excludedEndpoints(): Set<String> = setOf("client/log")
    }
}
