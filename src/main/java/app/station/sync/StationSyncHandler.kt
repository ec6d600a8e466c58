/*
 * Builds the JSON body for the station manager sync request, posts it, and turns the response into
 * a SyncResult. sendSyncRequest calls buildRequestBody, which reads the station device record and
 * whether restrictions are available, then posts the body as JSON to a fixed path.
 * handleSyncResult returns null on success. Otherwise handlePermissionError maps the first
 * recognised error type to a logout-and-remove-device result, and if it gives nothing, the
 * fallback is a generic failure that carries the first parsed VaultError, if any. No state is kept
 * between calls.
 */
package app.station.sync

import android.content.Context
import app.response.ErrorCategory
import app.response.ResponseParser
import app.response.VaultError
import app.station.state.ParsedSyncResponse
import app.station.state.SyncResult
import app.support2.ResponseErrorParser
import app.vault.client.VaultNetworkingResult
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.errors.StationManagerErrorType
import com.velmeria.vault.station_manager.errors.VaultStationManagerError
import com.velmeria.vault.station_manager.objects.AppDependencies
import error.display.StationManagerError
import org.json.JSONArray
import org.json.JSONObject
import vault.request.ApiRequest

/**
 * Sync strategy for Quality Station Manager.
 *
 * Builds the sync request body and maps errors in the sync response to sync results:
 * - What fields to request from station device record
 * - What user permissions to request
 * - What previous document fields to send
 * - Error handling (permissions, device state)
 */
object StationSyncHandler : StationSyncStrategy {
    override fun getSyncConfig(): SyncConfig = StationDocumentSyncer

    override suspend fun sendSyncRequest(dependencies: AppDependencies, context: Context, vault: Vault): VaultNetworkingResult? {
        // The body is rebuilt on every call, so it reflects the station device record at send
        // time.
        val requestBody = buildRequestBody(
            dependencies,
            context,
        )
        return dependencies.vaultApi.postQuery(
            "app/quality/stationmanager/sync",
            ApiRequest.JsonPayload(requestBody),
            vault,
            false,
            "application/json"
        )
    }

    override fun handleSyncResult(result: VaultNetworkingResult, appComps: AppDependencies, context: Context): SyncResult? {
        // A missing JSON body counts as a generic sync failure with no VaultError attached.
        val response = result.json
        if (response == null) {
            return syncFailure(
                null
            )
        }

        // Success is checked first, so a successful response never reaches the error-type mapping.
        if (ResponseErrorParser.isSuccessResponse(response)) {
            return null // successful sync, no error result
        }

        // A non-null result wins; null means no error type was present or it was unrecognised, so
        // control falls through to the generic failure.
        handlePermissionError(
            response,
            appComps,
            context,
        )?.let { return it }

        // Only the first parsed error is attached; a null or empty list yields a failure without a
        // VaultError.
        val list = ResponseParser.parseResponse(response)
        return if (!list.isNullOrEmpty()) {
            syncFailure(list.first())
        } else {
            syncFailure(null)
        }
    }

    fun buildRequestBody(
        appComps: AppDependencies,
        context: Context,
    ): JSONObject {
        val request = JSONObject()

        // When no record is found, putting the null id leaves station_device_record_id out of the
        // body, because org.json removes a key that is put with a null value.
        val stationRecord = appComps.stationDeviceRepository.getStationDevice(appComps, context)
        request.put("document_fields", previousDocumentFields())
        request.put("emm_provisioned", appComps.restrictionsProvider.isAvailable(context))
        request.put("application_name", "vault.vault_client_applications.quality_station_manager")
        request.put("station_device_record_id", stationRecord?.id)
        request.put("station_device_record_fields", stationDeviceFields())
        request.put("user_permissions", userPermissionsFields())

        return request
    }

    private fun userPermissionsFields(): JSONArray {
        val userPermissions = JSONArray()
        userPermissions.put("station_document_categorization__v")
        userPermissions.put("station_manager_activity__v")
        return userPermissions
    }

    /**
     * Keys name fields on the device record, including related-record paths such as
     * station__vr.name__v; every value is the type string "string".
     */
    private fun stationDeviceFields(): JSONObject {
        val stationDeviceFields = JSONObject()
        stationDeviceFields.put("id", "string")
        stationDeviceFields.put("name__v", "string")
        stationDeviceFields.put("station__v", "string")
        stationDeviceFields.put("device_id__v", "string")
        stationDeviceFields.put("login_user__v", "string")
        stationDeviceFields.put("state__v", "string")

        stationDeviceFields.put("station__vr.id", "string")
        stationDeviceFields.put("station__vr.name__v", "string")
        stationDeviceFields.put("station__vr.station_configuration__v", "string")
        stationDeviceFields.put("station__vr.description__v", "string")

        stationDeviceFields.put("user__vr.username__sys", "string")

        return stationDeviceFields
    }

    private fun previousDocumentFields(): JSONArray {
        val previousDocumentFieldPairs = JSONArray()
        previousDocumentFieldPairs.put("previous_document_number__c")
        return previousDocumentFieldPairs
    }

    // Maps the first error type of the response to a sync result; null when no known type applies.
    private fun handlePermissionError(
        response: JSONObject,
        dependencies: AppDependencies,
        context: Context,
    ): SyncResult? {
        // This local val shadows the response parameter, and only the first error type is
        // examined, so any later types are ignored.
        val response = ResponseErrorParser.getErrorTypes(response)
        if (response.isEmpty()) {
            return null
        }
        val errorType = response.first()
        var syncResult: SyncResult? = null
        // Unlisted types leave syncResult null, which sends the caller to the generic failure
        // path.
        when (errorType) {
            "NO_APPLICATION_CLIENT_PERMISSION" -> {
                // The two permission cases differ only in error code; each attaches the current
                // user's name.
                syncResult = userPermissionFailure(
                    dependencies,
                    VaultStationManagerError(203004)
                )
            }

            "NO_DIRECT_INSTALL_CLIENT_PERMISSION" -> {
                syncResult = userPermissionFailure(
                    dependencies,
                    VaultStationManagerError(203005)
                )
            }

            "STATION_DEVICE_DOES_NOT_EXIST" -> {
                // Both device-state cases ask for logout and removal of the remote station device
                // record.
                syncResult = deviceNotExistFailure()
            }

            "STATION_DEVICE_NOT_APPROVED" -> {
                syncResult = deviceNotApprovedFailure(dependencies,context)
            }
        }
        return syncResult
    }

    /**
     * Wraps one sync-domain error with code 203033 and the optional underlying VaultError, and
     * marks the result SYNC_FAILED rather than logout.
     */
    private fun syncFailure(error: VaultError?): SyncResult {
        val errors = listOf(
            StationManagerError(
                VaultStationManagerError(
                    203033
                ),
                ErrorCategory.syncDomain(), error
            )
        )
        return SyncResult(ParsedSyncResponse.SYNC_FAILED, errors)
    }

    private fun deviceNotApprovedFailure(
        dependencies: AppDependencies,
        context: Context, ): SyncResult {
        // The device record is looked up again here; when it is null, the error carries no
        // StationDeviceName argument.
        val stationDevice = dependencies.stationDeviceRepository.getStationDevice(dependencies, context)
        val stationDeviceError = StationManagerError(
            VaultStationManagerError(
                203012
            ), ErrorCategory.stationDeviceDomain()
        )
        if (stationDevice != null) {
            stationDeviceError.putArg(
                "StationDeviceName",
                stationDevice.name
            )
        }

        val results = listOf(stationDeviceError)
        return SyncResult(
            ParsedSyncResponse.LOGOUT_AND_REMOVE_REMOTE_STATION_DEVICE_RECORD,
            results
        )
    }

    private fun deviceNotExistFailure(): SyncResult {
        val stationDeviceError = StationManagerError(
            VaultStationManagerError(203011),
            ErrorCategory.stationDeviceDomain()
        )
        val results = listOf(stationDeviceError)
        return SyncResult(
            ParsedSyncResponse.LOGOUT_AND_REMOVE_REMOTE_STATION_DEVICE_RECORD,
            results
        )
    }

    private fun userPermissionFailure(
        dependencies: AppDependencies,
        vaultErrorType: StationManagerErrorType,
    ): SyncResult {
        val currentUser = dependencies.authService.getCurrentUser()
        // With no current user or no username, an empty string is used as the UserName argument.
        val username = currentUser?.username ?: ""

        val userPermissionError = StationManagerError(vaultErrorType, ErrorCategory.syncDomain())
        userPermissionError.putArg("UserName", username)
        val results = listOf(userPermissionError)

        return SyncResult(
            ParsedSyncResponse.LOGOUT_AND_REMOVE_REMOTE_STATION_DEVICE_RECORD,
            results
        )
    }
}
