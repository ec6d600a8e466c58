package app.cache

/** Key identifying a document version by id, version numbers and checksum. */
data class DocumentKey(
    val id: Int,
    val majorVersion: Int,
    val minorVersion: Int,
    val md5Checksum: String?
)
