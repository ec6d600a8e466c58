package app.logging.cipher

/**
 * Turns one log record into the text stored in a log file and back.
 */
interface CipherLogProvider {
    fun encrypt(text: String): String

    fun decrypt(text: String): String
}
