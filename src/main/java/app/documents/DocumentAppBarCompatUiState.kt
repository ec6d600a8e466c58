/*
 * Immutable app bar state; defaults show the blank count text, with everything else off or zero.
 */
package app.documents

data class DocumentAppBarCompatUiState(
    val isSearchAndThumbnailEnabled: Boolean = false,
    val isSearching: Boolean = false,
    val showBlankCountText: Boolean = true,
    val searchResultNumber: Int = 0,
    val searchTotalCount: Int = 0,
    val isFullScreen: Boolean = false,
)
