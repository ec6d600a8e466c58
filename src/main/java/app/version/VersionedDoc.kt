package app.version

/**
 * One version of a document: its id with the major and minor version numbers.
 */
data class VersionedDoc(
    val documentId: Int,
    val major: Int,
    val minor: Int
)
