/*
 * Names the two document lists whose sort orders are kept apart.
 */
package app.sort

enum class SortListType {
    SORT_LIST_ALL_DOCUMENTS,
    SORT_LIST_RECENT_DOCUMENTS
}
