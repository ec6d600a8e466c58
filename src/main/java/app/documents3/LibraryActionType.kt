package app.documents3

/**
 * Actions of the library title bar; each carries the index the title bar reports.
 */
enum class LibraryActionType(val index: Int) {
    SEARCH_ACTION(0),
    SORT_ACTION(1),
    SCAN_ACTION(2),
    ADMIN_MODE_ACTION(3)
}
