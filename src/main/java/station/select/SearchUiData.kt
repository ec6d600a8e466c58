/*
 * Holds whether the search bar is visible, hidden by default.
 */
package station.select

data class SearchUiData(
    val isVisible: Boolean = false
)
