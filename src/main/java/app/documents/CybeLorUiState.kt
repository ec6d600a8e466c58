/*
 * Holds the whole screen state as one immutable value whose defaults describe an empty start, with
 * counts derived from the document list data.
 */
package app.documents

import app.search.SearchUIData
import app.sort.SortDialogUiData
import app.ui.components.DialogErrorMessage
import categoryui.CategoryUiData

data class CybeLorUiState(
    val currentPageIndex: Int = 0,
    val isShowingCategoryDialog: Boolean = false,
    val searchUiData: SearchUIData = SearchUIData(),
    val categoryUiData: CategoryUiData = CategoryUiData(),
    val sortDialogUiData: SortDialogUiData = SortDialogUiData(),
    val documentListUiData: DocumentListUIData = DocumentListUIData(),
    val errorMessage: DialogErrorMessage? = null
) {
    /**
     * Body properties are computed once at construction, so copy() recalculates them, but equals
     * and toString ignore them.
     */
    val documentCount: Int = documentListUiData.allDocuments.size

    val visibleCount: Int = documentListUiData.recentDocuments.size

    val tabCount: Int = documentListUiData.openTabsDocuments.size

    /**
     * True only when currentPageIndex is exactly 2; 0, 1 or 3 give false.
     */
    val isOnSecondPage: Boolean = currentPageIndex == 2
}
