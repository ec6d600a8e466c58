package app.documents

import app.document.DocumentUiData

/** Document lists shown in the document list UI. */
data class DocumentListUIData(
    val allDocuments: List<DocumentUiData> = emptyList(),
    val recentDocuments: List<DocumentUiData> = emptyList(),
    val searchDocuments: List<DocumentUiData> = emptyList(),
    val openTabsDocuments: List<DocumentUiData> = emptyList(),
)
