package app.station.state

/**
 * Pairs one station document id with its status for a broadcast, and the status's error message
 * as it was when the package was made (the status constant holds only the latest one).
 */
data class DownloadStatusBroadcastPackage(val stationDocumentId: String, val documentStatus: DocumentStatus, val errorMessage: String? = documentStatus.code)
