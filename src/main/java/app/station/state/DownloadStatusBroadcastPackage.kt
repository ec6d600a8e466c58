package app.station.state

/**
 * Pairs one station document id with its status for a broadcast.
 */
data class DownloadStatusBroadcastPackage(val stationDocumentId: String, val documentStatus: DocumentStatus)
