package app.cache

/**
 * Preference keys under which the chosen sort orders are kept.
 */
object SortPreferenceKeys {
    fun allDocumentsSortKey(): String = "allDocumentsSortType"

    fun recentDocumentsSortKey(): String = "recentDocumentsSortType"
}
