/*
 * Decides whether a sync response includes a usable station configuration.
 */
package vault.sync

import app.cache.firstObject
import app.cache.optArray
import app.cache.optStringOrNull
import app.station.sync.SyncApiResponse
import app.support2.ResponseErrorParser

object StationConfigChecker {

    /**
     * True only when the configuration response counts as a success and its first property has a
     * non-null "station__vr.station_configuration__v"; the second check is skipped on failure.
     */
    fun isStationConfigured(syncAPIResponse: SyncApiResponse): Boolean {
        return ResponseErrorParser
            .isSuccessResponse(syncAPIResponse.stationConfiguration) &&
                getStationConfiguration(syncAPIResponse) != null
    }

    private fun getStationConfiguration(syncAPIResponse: SyncApiResponse): String? {
        val response = syncAPIResponse.stationConfiguration
        val props = response?.optArray("properties")
        props?.firstObject()?.let { config ->
            return config.optStringOrNull("station__vr.station_configuration__v")
        }
        return null
    }
}
