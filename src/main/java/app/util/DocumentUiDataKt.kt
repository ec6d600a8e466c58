package app.util

import app.cache.CacheFieldDefinitions
import app.cache2.VaultDocument
import app.document.DocumentUiData
import app.station.state.DocumentStatus
import app.version.ChangeType

/**
 * Builds the row model of a cached document, with its download status and change type.
 */
fun VaultDocument.toDocumentUiData(
    documentStatus: DocumentStatus? = null,
    updateState: ChangeType? = null
): DocumentUiData = DocumentUiData(
    name = name ?: "",
    stationDocumentId = documentId,
    isVideo = renditionType == "video_rendition__v",
    docId = vaultDocumentId ?: 0,
    major = majorVersion ?: 0,
    minor = minorVersion ?: 0,
    docNumber = CacheFieldDefinitions.documentNumberField.extractValue(json)?.toString() ?: "",
    effectiveDate = CacheFieldDefinitions.effectiveDateField.extractValue(json)?.toString() ?: "",
    documentStatus = documentStatus,
    updateState = updateState
)
