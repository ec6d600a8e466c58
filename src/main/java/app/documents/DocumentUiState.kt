package app.documents

import app.ui.components.DialogErrorMessage

/**
 * Aggregated UI state for the document screen.
 */
data class DocumentUiState(

    /**
     * Indicates whether the document selector has been initialized.
     */
    val isDocSelectorInitialized: Boolean = false,

    /**
     * State for the top application bar.
     */
    val appBarState: DocumentAppBarUiState = DocumentAppBarUiState(),

    /**
     * State for the document viewer.
     */
    val viewerState: DocumentViewerUiState = DocumentViewerUiState(),

    /**
     * State for the tab layout.
     */
    val tabsState: DocumentTabsUiState = DocumentTabsUiState(),

    /**
     * Compatibility state for the app bar.
     */
    val appBarCompatState: DocumentAppBarCompatUiState =
        DocumentAppBarCompatUiState(),

    /**
     * Optional error message.
     */
    val errorMessage: DialogErrorMessage? = null
)
