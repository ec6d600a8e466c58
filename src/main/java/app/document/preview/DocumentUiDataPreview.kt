package app.document.preview

import app.document.DocumentUiData

/**
 * A sample row for previews: the index numbers the document, and isVideo picks its rendition.
 */
fun createDocumentUiData(index: Int, isVideo: Boolean): DocumentUiData = DocumentUiData(
    name = "Document $index",
    stationDocumentId = "$index",
    isVideo = isVideo,
    docId = index,
    major = 1,
    minor = 0,
    docNumber = "DOC-$index",
    effectiveDate = "2024-01-01"
)
