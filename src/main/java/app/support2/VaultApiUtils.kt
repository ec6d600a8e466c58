package app.support2

object VaultApiUtils {
    /**
     * Brings "24.3", "v24.3" or "/api/v24.3/" to the "v24.3" form; anything else gives null.
     */
    fun normalizeVersion(version: String): String? {
        val match = Regex("^/*(?:api/+)?[vV]?(\\d+)\\.(\\d+)/*$").find(version.trim()) ?: return null
        return "v" + match.groupValues[1] + "." + match.groupValues[2]
    }

    /**
     * Cuts [text] to at most [maxLength] characters, with "..." at the end of a cut text when
     * [ellipsis] is set.
     */
    fun truncate(text: String?, maxLength: Int, ellipsis: Boolean): String? {
        if (text == null || text.length <= maxLength) return text
        return text.take(maxLength) + if (ellipsis) "..." else ""
    }
}
