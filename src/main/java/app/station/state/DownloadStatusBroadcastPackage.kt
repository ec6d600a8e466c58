package app.station.state

/**
 * Pairs one station document id with its status for a broadcast, and that document's error
 * message (the status constant is shared by every document, so it can't hold one per document).
 */
data class DownloadStatusBroadcastPackage(val stationDocumentId: String, val documentStatus: DocumentStatus, val errorMessage: String?)
