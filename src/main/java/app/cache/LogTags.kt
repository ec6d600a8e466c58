package app.cache

/**
 * Preference keys under which the chosen sort orders are kept.
 */
object LogTags {
    fun allDocumentsSortKey(): String = "allDocumentsSortType"

    fun recentDocumentsSortKey(): String = "recentDocumentsSortType"

    // A login resets the sort order of the all-documents list.
    fun tag(): String = allDocumentsSortKey()
}
