/*
 * Lists the user actions for search, tabs, sorting, dialogs, document and category selection and
 * clearing the error; because the interface is sealed, a `when` over these events can be
 * exhaustive.
 */
package app.documents

import app.sort.SortType

sealed interface CybeLorEvent: ViewerEvent {
    data class SearchForTerm(val searchTerm: String) : CybeLorEvent
    data object SearchIconClick : CybeLorEvent
    data object SearchIconCloseClick : CybeLorEvent
    data object AddTabsClick : CybeLorEvent

    data class ChangeTabClick(val selectedIndex: Int) : CybeLorEvent
    data object SortIconClick : CybeLorEvent
    /**
     * One event both sets the sort type and says whether the dialog should close.
     */
    data class UpdateSortType(val sortType: SortType, val dismissDialog: Boolean) : CybeLorEvent
    data object DismissDialogClick : CybeLorEvent
    data class SelectDocument(val stationDocId: String) : CybeLorEvent
    data class ErrorIconClick(val stationDocId: String) : CybeLorEvent
    data class ShowCategoryDialog(val show: Boolean) : CybeLorEvent
    /**
     * toggleOn carries the new state for the category named by key.
     */
    data class SelectCategory(val key: String, val toggleOn: Boolean) : CybeLorEvent
    data object ResetErrorMessage : CybeLorEvent
}
