/*
 * Holds the whole library screen state as one immutable value, built from per-area sub-states plus
 * a page index, an error and dialog flags. createInitial is where this value starts. It places the
 * caller's search and sync callbacks into their sub-states and leaves every other part at its
 * defaults. Later changes come from copying this value, so the callbacks carry over.
 */
package app.documents3

import app.documents.DocumentListUIData
import categoryui.CategoryUiData
import app.search.SearchUIData
import app.sort.SortDialogUiData
import app.ui.components.DialogErrorMessage
import app.ui.components.WarningModeBarUiData

data class LibraryUiState(
    val categoryUiData: CategoryUiData,
    val documentListUIData: DocumentListUIData,
    val searchUIData: SearchUIData,
    val sortDialogUiData: SortDialogUiData,
    val syncInfoUIData: SyncInfoUIData,
    val warningModeBarUiData: WarningModeBarUiData,
    val currentPageIndex: Int,
    val errorMessage: DialogErrorMessage?,
    val isShowingAdminModeDialog: Boolean,
    val isShowingCategoryDialog: Boolean,
    val docInfoModalData: LibraryDocInfoModalData?
) {
    companion object {
        /**
         * Only the search and sync sub-states receive callbacks. The category, document list, sort
         * and warning bar parts are built with their no-argument constructors.
         */
        public fun createInitial(
            searchTermUpdated: (String) -> Unit,
            onSearchDone: () -> Unit,
            showSyncErrorDialog: (Boolean) -> Unit,
        ): LibraryUiState {
            val categoryUiData = CategoryUiData()
            val documentListUiData: DocumentListUIData = DocumentListUIData()
            val searchUiData = SearchUIData(
                onDone = onSearchDone, searchTermUpdated = searchTermUpdated)
            val syncInfoUiData = SyncInfoUIData(showSyncErrorDialog = showSyncErrorDialog)
            val sortDialogUiData = SortDialogUiData()
            val warningModeBarUiData = WarningModeBarUiData()

            // The first screen starts on page index 0, with no error, both dialogs closed and no
            // document info modal open.
            val initialState = LibraryUiState(
                categoryUiData = categoryUiData,
                documentListUIData = documentListUiData,
                searchUIData = searchUiData,
                sortDialogUiData = sortDialogUiData,
                syncInfoUIData = syncInfoUiData,
                warningModeBarUiData = warningModeBarUiData,
                currentPageIndex = 0,
                errorMessage = null,
                isShowingAdminModeDialog = false,
                isShowingCategoryDialog = false,
                docInfoModalData = null
            )
            return initialState
        }
    }
}
