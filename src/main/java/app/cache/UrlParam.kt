package app.cache

/**
 * Query parameter names of a deep link; toString() is the name as it stands in the URI.
 */
@Suppress("EnumEntryName")
enum class UrlParam {
    vaultid,
    docid,
    major,
    minor,
    time,
    page,
    category
}
