/*
 * Handles the station document metadata kept in the document store for a station, vault and
 * username: it removes the stored copy and reads it back as the first page of documents. Each
 * store failure becomes an error carrying the same disk-read message instead of an exception.
 * parseResponse is the exception, because its JSONObject constructor throws on text that is not
 * valid JSON.
 */
package app.station.sync

import android.content.Context
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.objects.AppDependencies
import com.velmeria.vault.station_manager.objects.Station
import error.display.StationManagerError
import org.json.JSONObject

/**
 * Reads station documents metadata.
 */
object StationDocumentReader {

    private fun emptyResponseWithError(): DocumentsResponse =
        DocumentsResponse(null, DocumentErrors.createError("Error reading Station Document information from Disk"))

    fun saveStationDocuments(
        appComps: AppDependencies,
        context: Context,
        vault: Vault,
        station: Station,
        username: String
    ): StationManagerError? {
        val stationId = station.id
        val vaultId = vault.id

        // Deletes the stored metadata. Any exception from the store becomes a disk-read error, and
        // null means the delete succeeded.
        return try {
            appComps.documentStore
                .deleteDocumentMetadata(stationId, vaultId, username, context)
            null
        } catch (exception: Exception) {
            DocumentErrors.createError("Error reading Station Document information from Disk")
        }
    }

    fun parseResponse(downloadedResponse: String): DocumentsResponse {
        val response = JSONObject(downloadedResponse)
        // Expects data.station_document_metadata.data to be an array. If any level is missing or
        // has another type, the result has no documents and a disk-read error.
        val data = response.optJSONObject("data") ?: return emptyResponseWithError()
        val documentMetadata =
            data.optJSONObject("station_document_metadata") ?: return emptyResponseWithError()
        val firstPage = documentMetadata.optJSONArray("data")

        if (firstPage == null) return emptyResponseWithError()
        return DocumentsResponse(firstPage, null)
    }

    fun loadStationDocuments(
        appComps: AppDependencies,
        context: Context,
        vault: Vault,
        station: Station,
        username: String
    ): DocumentsResponse {
        val stationId = station.id
        val vaultId = vault.id
        val documentsResponse =
            appComps.documentStore
                .loadDocumentMetadata(stationId, vaultId, username, context)

        if (documentsResponse == null) {
            return DocumentsResponse(
                null,
                DocumentErrors.createError("Error reading Station Document information from Disk")
            )
        }

        return parseResponse(documentsResponse)
    }
}
