/*
 * Pairs the list of tabs with the selected index, starting empty at index 0.
 */
package app.documents

data class DocumentTabsUiState(
    val selectedIndex: Int = 0,
    val tabs : List<DocumentTabUiData> = emptyList(),
)
