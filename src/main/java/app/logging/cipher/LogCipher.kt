package app.logging.cipher

/**
 * The default cipher of an entry's text: it keeps the text as it is. The file sink encrypts the
 * whole record with the provider it is given (GalnoTro's KeyedLogCipher).
 */
open class LogCipher : CipherLogProvider {
    override fun encrypt(text: String): String = text

    override fun decrypt(text: String): String = text

    companion object {
        val default: CipherLogProvider = LogCipher()
    }
}
