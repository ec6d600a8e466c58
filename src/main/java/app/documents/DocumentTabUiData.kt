/*
 * Keeps the id, title and video flag a tab needs; fromDocument copies these from a DocumentUiData,
 * taking the title from its name.
 */
package app.documents

import app.document.DocumentUiData

data class DocumentTabUiData(
    val stationDocId : String,
    val title: String,
    val isVideo: Boolean
) {
    companion object {
        fun fromDocument(document: DocumentUiData) : DocumentTabUiData {
            return DocumentTabUiData(
                stationDocId = document.stationDocumentId,
                title = document.name,
                isVideo = document.isVideo
            )
        }
    }
}
