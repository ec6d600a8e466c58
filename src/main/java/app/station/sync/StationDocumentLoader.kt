/*
 * Checks a sync API response, finds the local station-document file for the signed-in user, and
 * downloads the file from the response's link into it. loadDocuments returns null on success and
 * otherwise a single StationManagerError. It checks the link first, then the local file, then the
 * download result. extractDownloadLink reads only the first entry of a success response's
 * properties array.
 */
package app.station.sync

import android.content.Context
import app.cache.firstObject
import app.cache.optString
import app.response.VaultError
import app.support2.ResponseErrorParser
import app.vault.client.VaultDownloadResult
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.helpers.StationHelpers
import com.velmeria.vault.station_manager.objects.AppDependencies
import com.velmeria.vault.station_manager.objects.Station
import error.display.StationManagerError
import org.json.JSONObject
import java.io.File

/**
 * Downloads the station-document file from a sync API response's download link.
 */
object StationDocumentLoader {

    /**
     * Uses the first error message parsed from the metadata JSON, and falls back to a fixed text
     * when the metadata is absent or has no message.
     */
    private fun syncErrorMessage(syncApiResponse: SyncApiResponse): String {
        val apiError: JSONObject = syncApiResponse.stationDocumentMetadata ?: return "Invalid Sync Response"
        val message = ResponseErrorParser.getFirstErrorMessage(apiError)
        return if (message != null) message else "Invalid Sync Response"
    }

    private fun findDocumentFile(
        appComps: AppDependencies,
        context: Context,
        vault: Vault,
        station: Station
    ): File? {
        // Without a signed-in user that has a username there is no file path, and loadDocuments
        // then reports a disk read error.
        val user = appComps.authService.getCurrentUser()
        val username = user?.username
        if (username != null) {
            return appComps.documentStore
                .getDocumentMetadataFile(station.id, vault.id, username, context)
        }
        return null
    }

    /**
     * An error in the download result takes priority. Otherwise a missing file counts as an
     * invalid response, and a present file means success.
     */
    private fun resultToError(result: VaultDownloadResult): StationManagerError? {
        return if (result.error != null) errorFromException(result.error)
        else errorFromResponse(result)
    }

    private fun errorFromException(error: VaultError): StationManagerError =
        DocumentErrors.createError(error.message)

    private fun errorFromResponse(result: VaultDownloadResult): StationManagerError? =
        if (result.file != null) null else DocumentErrors.createError("Invalid Sync Response")

    suspend fun loadDocuments(
        appComps: AppDependencies,
        context: Context,
        vault: Vault,
        station: Station,
        syncApiResponse: SyncApiResponse
    ): StationManagerError? {
        val downloadHttpLink = extractDownloadLink(syncApiResponse)
        if (downloadHttpLink == null) {
            return DocumentErrors.createError(syncErrorMessage(syncApiResponse))
        }

        val documentFile = findDocumentFile(appComps, context, vault, station)
        if (documentFile == null) {
            return DocumentErrors.createError("Error reading Station Document information from Disk")
        }

        val result =
            StationHelpers.fetchFileResult(
                appComps.vaultApi,
                downloadHttpLink,
                vault,
                documentFile,
                true,
                null,
                context,
                mapOf(),
                null
            )

        return resultToError(result)
    }

    fun extractDownloadLink(syncAPIResponse: SyncApiResponse): String? {
        val apiResponse = syncAPIResponse.stationDocumentMetadata ?: return null
        if (!ResponseErrorParser.isSuccessResponse(apiResponse)) return null
        // A success response without a properties array gives no link.
        val properties = apiResponse.optJSONArray("properties") ?: return null
        val firstObject = firstObject(properties)
        // A missing download_link gives null, which the null check in loadDocuments catches.
        return if (firstObject != null) optString(firstObject, "download_link") else null
    }
}
