package app.documents

import app.search.SearchUiData
import app.sort.SortDialogUiData
import app.documents3.DocumentListUiData
import app.ui.components.DialogErrorMessage
import categoryui.CategoryUiData

data class CybeLorUiState(
    val currentPageIndex: Int = 0,
    val isShowingCategoryDialog: Boolean = false,
    val searchUIData: SearchUiData = SearchUiData(),
    val categoryUiData: CategoryUiData = CategoryUiData(),
    val sortDialogUiData: SortDialogUiData = SortDialogUiData(),
    val documentListUIData: DocumentListUiData = DocumentListUiData(),
    val errorMessage: DialogErrorMessage? = null
) {
    /**
     * Derived in the class body, so they stay out of equals, hashCode and copy arguments, and are
     * recomputed whenever copy builds a new instance.
     */
    val documentCount: Int = documentListUIData.allDocuments.size

    val visibleCount: Int = documentListUIData.recentDocuments.size

    val tabCount: Int = documentListUIData.openTabsDocuments.size

    /**
     * True only for index 2; indices 0 and 1 give false.
     */
    val isOnSecondPage: Boolean = currentPageIndex == 2
}
