package app.station.sync

import org.json.JSONObject

/**
 * Sections of the station manager sync API response.
 */
data class SyncApiResponse(
    val stationDeviceRecord: JSONObject?,
    val documentFields: JSONObject?,
    val userPermissions: JSONObject?,
    val vaultVersion: JSONObject?,
    val stationConfiguration: JSONObject?,
    val stationDocumentMetadata: JSONObject?,
)
