/*
 * Holds the sort dialog's visibility, its chosen sort type and two display flags.
 */
package app.sort

data class SortDialogUiData(
    val showSortDialog: Boolean = false,
    val shouldShowLastViewedTime: Boolean = false,
    val currentSortType: SortType = SortType.A_Z,
    val shouldShowEffectiveDate: Boolean = true
)
