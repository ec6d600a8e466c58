/*
 * Turns raw Vault JSON responses and sync responses into networking results and station-manager
 * errors. toSyncResult does the core work. A null response becomes a default API error. A response
 * with parsed errors yields the first error and no JSON. Any other response passes its JSON
 * through. toResponse and getResponseError both build on toSyncResult: the first hands the result
 * to StationHelpers, and the second wraps any error it reports. collectResponseErrors works apart
 * from these, inspecting only a sync response's station configuration.
 */
package com.velmeria.vault.station_manager.helpers

import app.cache.VaultFieldsResult
import com.velmeria.vault.android.ims.core.error.APIError
import com.velmeria.vault.station_manager.errors.VaultStationManagerError
import error.display.StationManagerError
import app.vault.client.VaultNetworkingResult
import org.json.JSONObject
import app.response.ErrorCategory
import app.response.ResponseParser
import app.response.VaultError
import app.support2.ResponseErrorParser
import app.station.sync.SyncApiResponse

object ResponseErrorMapper {
    fun collectResponseErrors(syncAPIResponse: SyncApiResponse): List<StationManagerError> {
        val errors = mutableListOf<StationManagerError>()
        // At most one error is added, so the returned list is either empty or holds a single
        // entry.
        extractResponseError(syncAPIResponse)?.let(errors::add)
        return errors
    }

    fun toSyncResult(response: JSONObject?): VaultNetworkingResult {
        if (response == null) {
            return VaultNetworkingResult(
                json = null,
                error = defaultApiError()
            )
        }
        val vaultErrors = ResponseParser.parseResponse(response)
        // Null and empty error lists both count as success, and when several errors are parsed
        // only the first is kept.
        return if (vaultErrors.isNullOrEmpty()) {
            VaultNetworkingResult(json = response, error = null)
        } else {
            VaultNetworkingResult(
                json = null,
                error = vaultErrors.first()
            )
        }
    }

    fun toResponse(response: JSONObject?): VaultFieldsResult {
        val converted = toSyncResult(response)
        return StationHelpers.parseQueryableProperties(converted)
    }

    fun getResponseError(response: JSONObject?): StationManagerError? {
        // A non-null response with no parsed errors gives null here.
        val error = toSyncResult(response).error ?: return null
        return wrapApiError(error)
    }

    private fun extractResponseError(station: SyncApiResponse): StationManagerError? {
        val response = station.stationConfiguration ?: return null
        if (ResponseErrorParser.isSuccessResponse(response)) {
            return null
        }
        // A failed configuration with no readable first message yields no error at all rather than
        // one without a message.
        val message = ResponseErrorParser.getFirstErrorMessage(response) ?: return null
        return StationManagerError(VaultStationManagerError(203035), ErrorCategory.current()).apply {
            putArg("ResponseMessage",message)
        }
    }

    private fun defaultApiError(): VaultError {
        return VaultError(APIError(104000), ErrorCategory.current())
    }

    private fun wrapApiError(error: VaultError): StationManagerError {
        return StationManagerError(
            VaultStationManagerError(203034),
            ErrorCategory.current(),
            error
        )
    }
}
