/*
 * Turns the sync endpoint's JSON into a query-permission result, starts the configured sync for
 * the current user, and stores or clears document field metadata from a sync response.
 * validateResponse maps failures into a StationManagerError with code 203023. That error carries
 * either the mapped error message or, when parsing gives no answer, the raw response text.
 * applyProperties needs a session, and it updates the activity-create setting before deciding on
 * document fields.
 */
package vault.sync

import android.content.Context
import app.cache.optArray
import app.station.state.CategoryPermissionsNetworkResponse
import app.station.sync.SyncApiResponse
import app.support2.VaultSessionFactory
import app.sync.ActivityListHelper
import app.vault.client.VaultNetworkingResult
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.errors.VaultStationManagerError
import com.velmeria.vault.station_manager.helpers.ObjectPermissionsListSerializer
import com.velmeria.vault.station_manager.helpers.ResponseErrorMapper
import com.velmeria.vault.station_manager.objects.AppDependencies
import com.velmeria.vault.station_manager.objects.Station
import com.velmeria.vault.station_manager.objects.SyncManager
import error.display.StationManagerError
import kotlinx.serialization.json.Json
import org.json.JSONObject

object SyncResponseHandler {

    /**
     * There are three outcomes. An error in the mapped result gives canQuery false with that
     * message. Otherwise parseSyncResult's Boolean becomes canQuery with no error, so false also
     * yields no error. A null result gives canQuery false with the raw JSON attached.
     */
    fun validateResponse(
        context: Context,
        json: JSONObject?
    ): CategoryPermissionsNetworkResponse {
        val syncResult =
            ResponseErrorMapper.toSyncResult(json)

        syncResult.error?.let {
            return CategoryPermissionsNetworkResponse(
                canQuery = false,
                error =
                    createSyncErrorWithMessage(syncResult)
            )
        }
        val success =
            SyncManager.parseSyncResult(
                syncResult,
                context
            )

        return createSyncResult(
            success,
            syncResult
        )
    }
    /**
     * Attaches the full response JSON text as the ResponseMessage argument, for cases that have no
     * error message to show.
     */
    private fun createSyncErrorWithResponse(
        currentResult: VaultNetworkingResult
    ): StationManagerError {

        val error = StationManagerError(
            VaultStationManagerError(203023),
            "com.velmeria.station_manager.sync"
        )
        error.apply { putArg("ResponseMessage", currentResult.json.toString()) }

        return error
    }
    /**
     * Uses the same code and domain as the raw-response error, but carries the result's error
     * instead of the response text.
     */
    private fun createSyncErrorWithMessage(
        currentResult: VaultNetworkingResult
    ): StationManagerError {
        return StationManagerError(
            VaultStationManagerError(203023),
            "com.velmeria.station_manager.sync",
            currentResult.error
        )
    }
    private fun createSyncResult(
        success: Boolean?,
        currentResult: VaultNetworkingResult
    ): CategoryPermissionsNetworkResponse {
        success?.let {
            return CategoryPermissionsNetworkResponse(
                canQuery = success,
                error = null
            )
        }

        val error = createSyncErrorWithResponse(currentResult)

        return CategoryPermissionsNetworkResponse(
            canQuery = false,
            error = error
        )
    }

    /**
     * The sync runs for the signed-in user; without one nothing is synced.
     */
    suspend fun dispatchSync(
        appComps: AppDependencies,
        stationManager: Vault,
        context: Context,
        station: Station,
        lastSyncDateRequest: String?,
        syncAPIResponse: SyncApiResponse
    ) {
        // The strategy's sync config decides how the sync runs; this method only supplies the
        // inputs, passing stationManager on as the vault.
        val tracker =
            appComps
                .stationSyncStrategy

        val username = appComps.authService.getCurrentUser()?.username ?: return

        tracker
            .getSyncConfig()
            .sync(
                appComps = appComps,
                context = context,
                vault = stationManager,
                station = station,
                username = username,
                syncApiResponse = syncAPIResponse
            )
    }

    fun applyProperties(
        appComps: AppDependencies,
        context: Context,
        syncAPIResponse: SyncApiResponse
    ) {
        // Without a session nothing is applied: the activity setting, the saving and the deleting
        // are all skipped.
        val session =
            VaultSessionFactory.createSession(
                appComps,
                context
            )
            ?: return

        // The user's create permission on activity records turns the recording of viewed documents on or off.
        syncAPIResponse.userPermissions?.let { permissions ->
            Json.decodeFromString(ObjectPermissionsListSerializer, permissions.toString())
                .firstOrNull { it.name == "station_manager_activity__v" }
                ?.let { ActivityListHelper.setActivityCreateEnabled(it.permissions.create, context) }
        }

        // A configured station saves the properties array with the session, and when properties
        // are missing nothing is saved or deleted. An unconfigured station has its stored document
        // fields deleted.
        if (StationConfigChecker.isStationConfigured(syncAPIResponse)) {
            syncAPIResponse
                .documentFields
                ?.optArray("properties")
                ?.let { properties ->
                    appComps
                        .documentStore.saveDocumentFields(
                            properties,
                            session
                        )
                }
        }else{
            appComps
                .documentStore.deleteDocumentFields(
                    session
                )
        }
    }
}
