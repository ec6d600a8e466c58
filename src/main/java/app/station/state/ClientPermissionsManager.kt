/*
 * Contract for checking a user's access to a vault. checkUserAccess yields a StationManagerError
 * or null. fetchResponse suspends to get a ClientPermissionsResponse, and evaluateAccess maps such
 * a response to a ClientPermissionsSyncResponse without suspending.
 */
package app.station.state

import android.content.Context
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.objects.AppDependencies
import error.display.StationManagerError

interface ClientPermissionsManager {
    suspend fun checkUserAccess(app: AppDependencies, vault: Vault, context: Context): StationManagerError?

    fun evaluateAccess(
        response: ClientPermissionsResponse,
        app: AppDependencies,
        context: Context
    ): ClientPermissionsSyncResponse

    suspend fun fetchResponse(app: AppDependencies, vault: Vault, context: Context): ClientPermissionsResponse
}
