/*
 * Decides whether the station manager may run for the current user and vault. checkUserAccess
 * first fetches a permissions response through PermissionsService and returns that response's
 * error as soon as it is set. Otherwise it passes the response to evaluateAccess, which combines
 * the response's two flags with a device-side availability check. A null result means access is
 * granted; any other result is a StationManagerError that carries the user name.
 */
package com.velmeria.vault.station_manager.objects

import android.content.Context
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.errors.VaultStationManagerError
import com.velmeria.vault.station_manager.networking.PermissionsService
import app.station.state.ClientPermissionsManager
import app.station.state.ClientPermissionsResponse
import app.station.state.ClientPermissionsSyncResponse
import error.display.StationManagerError
import app.response.ErrorCategory

abstract class AccessCheck {
    companion object : ClientPermissionsManager {
        override suspend fun checkUserAccess(
            app: AppDependencies,
            vault: Vault,
            context: Context
        ): StationManagerError? {
            // fetch access response
            val response = fetchResponse(app, vault, context).also {
                // The return inside also exits checkUserAccess itself, so evaluateAccess only ever
                // receives responses whose error is null.
                if (it.error != null) return it.error
            }
            // evaluate response cases
            val evaluatedResponse = evaluateAccess(response, app, context)
            // A passing evaluation carries a null error, so returning null here is the caller's
            // signal that access is granted.
            if (evaluatedResponse.canRunStationManager) {
                return null
            }
            return evaluatedResponse.error
        }

        // Permission Cases Assuming Response Comes Back Successfully without error
        override fun evaluateAccess(
            response: ClientPermissionsResponse,
            app: AppDependencies,
            context: Context
        ): ClientPermissionsSyncResponse {
            // This device-side flag only changes the outcome when the response is enabled but the
            // vault reports the app store as off.
            val isAppStoreEnabledOnClient = app.restrictionsProvider.isAvailable(context)
            val isCisClient = response.isEnabled
            val isAppStoreEnabledOnVault = response.isAppStoreEnabled
            val userName = app.authService.getCurrentUser()?.username

            // Pass
            if (isCisClient && isAppStoreEnabledOnVault) {
                // An enabled client whose vault has the app store on passes, whatever the device
                // flag says.
                return ClientPermissionsSyncResponse(true, null)
            }

            // Pass
            if (isCisClient && !isAppStoreEnabledOnVault && isAppStoreEnabledOnClient) {
                // The vault flag is off, but availability on the device is enough to pass.
                return ClientPermissionsSyncResponse(true, null)
            }

            // Fail
            if (isCisClient && !isAppStoreEnabledOnVault && !isAppStoreEnabledOnClient) {
                // Both flags are off on an enabled client, which yields code 203005. A missing
                // user becomes an empty UserName argument, so the argument is always present.
                val error = StationManagerError(
                    VaultStationManagerError(203005),
                    ErrorCategory.Default
                ).apply { this.putArg("UserName", if (userName == null) "" else userName) }
                return ClientPermissionsSyncResponse(false, error)
            }
            // else Fail
            val error = StationManagerError(
                VaultStationManagerError(203004),
                ErrorCategory.Default
            ).apply { this.putArg("UserName", if (userName == null) "" else userName) }
            // Reached only when the response is not enabled, whatever the other two flags are, and
            // reported as code 203004.
            return ClientPermissionsSyncResponse(false, error)
        }

        override suspend fun fetchResponse(
            app: AppDependencies,
            vault: Vault,
            context: Context
        ): ClientPermissionsResponse {
            // Performs no handling of its own; checkUserAccess inspects the returned error field
            // before any evaluation.
            return PermissionsService.checkPermissions(app, vault, context)
        }
    }
}
