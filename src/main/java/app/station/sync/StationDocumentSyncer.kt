/*
 * Runs one document sync. It clears the stored metadata, downloads the new file from the sync
 * response, reads it back, and clears the store again before returning what was read. Each step
 * stops the sync on error and returns that error with no documents. The read depends on the file
 * just downloaded, so this order is needed.
 */
package app.station.sync

import android.content.Context
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.objects.AppDependencies
import com.velmeria.vault.station_manager.objects.Station

/**
 * Runs metadata syncs against the station's document records.
 */
object StationDocumentSyncer : SyncConfig {

    override suspend fun sync(
        appComps: AppDependencies,
        context: Context,
        vault: Vault,
        station: Station,
        username: String,
        syncApiResponse: SyncApiResponse
    ): DocumentsResponse {
        val error = StationDocumentReader.saveStationDocuments(appComps, context, vault, station, username)
        if (error != null) {
            return DocumentsResponse(null, error)
        }
        val loadError = StationDocumentLoader.loadDocuments(appComps, context, vault, station, syncApiResponse)
        if (loadError != null) {
            return DocumentsResponse(null, loadError)
        }
        val documentsResponse =
            StationDocumentReader.loadStationDocuments(appComps, context, vault, station, username)
        // The documents are already in memory, so deleting the stored copy here changes the
        // returned response only if the delete fails.
        val saveStationErrorOnStart =
            StationDocumentReader.saveStationDocuments(appComps, context, vault, station, username)
        if (saveStationErrorOnStart != null) {
            return DocumentsResponse(null, saveStationErrorOnStart)
        }
        return documentsResponse
    }
}
