package url

/**
 * Vault URLs are kept without surrounding blanks and trailing slashes, so paths can be appended.
 */
object UrlNormalizer {
    fun normalize(url: String): String = url.trim().trimEnd('/')
}
