package app.search

/**
 * Data holder for the search UI state.
 */
data class SearchUIData(
    val isSearching: Boolean = false,
    val searchTerm: String = "",
    val hitHighlights: Map<String, HitHighlight> = emptyMap(),
    val onDone: () -> Unit = {},
    val searchTermUpdated: (String) -> Unit = {},
)
