/*
 * Sealed set of events a library screen can send. Objects carry no data, while data classes carry
 * a station document id, a page or title-bar index, a category key with its on/off state, or a
 * sort choice. Each is matched by type.
 */
package app.documents3

import app.sort.SortType

sealed interface LibraryAction {

    data object AdminModeConfirmClick : LibraryAction

    data class ErrorIconClick(

        val stationDocId: String,

    )

    : LibraryAction

    data class InfoIconClick(

        val stationDocId: String,

    )

    : LibraryAction

    data object RefreshClick : LibraryAction

    data object ResetErrorMessage : LibraryAction

    data class SelectCategory(

        val key: String,
        val toggleOn: Boolean,

    )

    : LibraryAction

    data class SelectDocumentClick(

        val stationDocId: String,

    )

    : LibraryAction

    data class SelectPage(

        val index: Int,

    )

    : LibraryAction

    data class ShowAdminModeDialog(

        val show: Boolean,

    )

    : LibraryAction

    data class ShowCategoryDialog(

        val show: Boolean,

    )

    : LibraryAction

    data class TitleBarItemClick(

        val index: Int,

    )

    : LibraryAction

    /**
     * dismissDialog travels with the sort choice, so one event both sets the sort and says whether
     * the dialog should close.
     */
    data class UpdateSortType(

        val sortType:      SortType,
        val dismissDialog: Boolean,

    )

    : LibraryAction

    data object WarningModeBarClick : LibraryAction

}
