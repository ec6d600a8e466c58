package app.documents

/** Document lists shown in the document list UI. */
data class DocumentListUIData(
    val allDocuments: List<DocInfo> = emptyList(),
    val recentDocuments: List<DocInfo> = emptyList(),
    val searchDocuments: List<DocInfo> = emptyList(),
    val openTabsDocuments: List<DocInfo> = emptyList(),
)
