/*
 * Immutable state for a document screen's app bar; the defaults give a closed search, empty search
 * terms, and every view and dialog flag off.
 */
package app.documents

import app.document.DocumentUiData

data class DocumentAppBarUiState(
    val currentDocument: DocumentUiData = DocumentUiData(),
    val isSearchOpen: Boolean = false,
    val searchTerms: String = "",
    val isThumbnailView: Boolean = false,
    val isShowingMultiTabs: Boolean = false,
    val isShowingDocumentInfo: Boolean = false,
    val isShowingNavBackAlert: Boolean = false
 ){
    /**
     * Computed once when the state is built, so it is true whenever currentDocument is not a
     * video.
     */
    val isDocumentUnavailable: Boolean = ! currentDocument.isVideo
}
