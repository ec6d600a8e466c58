/*
 * Checks whether the current user may use the quality station manager application on a vault and
 * returns its enabled and app store flags. checkPermissions needs a signed-in user and the vault's
 * numeric version, which it maps to a version name and sends to vaultApi as a query.
 * parsePermissions then turns the networking result into a ClientPermissionsResponse. Every
 * failure path returns both flags false with a StationManagerError: 203010 for a missing user or
 * version, 203006 for server, parser or decoding errors, and 203021 when no matching application
 * entry is found.
 */
package com.velmeria.vault.station_manager.networking

import android.content.Context
import app.vault.client.VaultNetworkingResult
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.errors.VaultStationManagerError
import com.velmeria.vault.station_manager.objects.AppDependencies
import error.display.StationManagerError
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import app.response.ErrorCategory
import app.response.ResponseParser
import app.station.state.ClientPermissionsResponse
import version.VaultVersionNames

abstract class PermissionsService {

    companion object {
        suspend fun checkPermissions(appDependencies: AppDependencies, vault: Vault, actContext: Context): ClientPermissionsResponse {
            // One error instance is shared by the three early exits below.
            val internalError = StationManagerError(VaultStationManagerError(203010), ErrorCategory.internal())
            // A null authService also takes this exit, since the chain then yields null.
            appDependencies.authService.getCurrentUser() ?: run {
                return ClientPermissionsResponse(
                        isEnabled = false,
                        isAppStoreEnabled = false,
                        error = internalError
                )
            }

            // A null here means the version is not yet known for this vault; it is read again
            // after the switch.
            var versionId = appDependencies.authService.findVaultVersion(vault)?.toInt()
            if (versionId == null) {
                // The version is only known after a login
                if (appDependencies.authService.switchVault(vault).error != null) {
                    return ClientPermissionsResponse(
                            isEnabled = false,
                            isAppStoreEnabled = false,
                            error = internalError
                    )
                }
                versionId = appDependencies.authService.findVaultVersion(vault)?.toInt()
            }

            // The version is still null after a successful switch, so there is no version name to
            // query.
            if (versionId == null) {
                return ClientPermissionsResponse(
                        isEnabled = false,
                        isAppStoreEnabled = false,
                        error = internalError
                )
            }

            val vaultVersion = VaultVersionNames.versionName(versionId)
            val checkPermissionResponse = fetchPermissionsResponse(vaultVersion, appDependencies, vault)
            return parsePermissions(checkPermissionResponse, appDependencies, actContext)

        }

        private suspend fun parsePermissions(serverResult: VaultNetworkingResult, appDependencies: AppDependencies, actContext: Context): ClientPermissionsResponse {
            // Falls back to an empty name so the UserName argument is always set on the 203006
            // errors.
            val userName = appDependencies.authService.getCurrentUser()?.username ?: ""
            // A transport or server error from the query takes priority over any body content.
            serverResult.error?.let {
                val vaultStnMgrError = StationManagerError(VaultStationManagerError(203006), ErrorCategory.permissions(), it)
                vaultStnMgrError.putArg("UserName", userName)
                return ClientPermissionsResponse(
                        isEnabled = false,
                        isAppStoreEnabled = false,
                        error = vaultStnMgrError
                )
            }

            val json = serverResult.json
            json?.let {
                // Only the first error the parser reports is attached; any other errors are
                // ignored.
                ResponseParser.parseResponse(it)?.firstOrNull()?.let {
                    val vaultStnMgrError = StationManagerError(VaultStationManagerError(203006), ErrorCategory.permissions(), it)
                    vaultStnMgrError.putArg("UserName", userName)
                    return ClientPermissionsResponse(
                            isEnabled = false,
                            isAppStoreEnabled = false,
                            error = vaultStnMgrError
                    )
                }
            }

            try {
                // If json is null, the text becomes "null", which fails to decode as a list and
                // ends in the catch branch.
                val stringResponse = json?.getJSONArray("data").toString()
                val appPermissionsList = Json { isLenient = true }.decodeFromString(ListSerializer(applicationPermissions.serializer()), stringResponse)
                appPermissionsList.forEach {
                    // Returns on the first entry with this name, so later duplicates are ignored.
                    // Every other application entry is skipped.
                    if (it.name == "vault.vault_client_applications.quality_station_manager"){
                        return ClientPermissionsResponse(it.permissions.isEnabled, it.permissions.isAppStoreEnabled, null)
                    }
                }
                // Reached for an empty list or one without the station manager entry.
                return ClientPermissionsResponse(
                        isEnabled = false,
                        isAppStoreEnabled = false,
                        error = StationManagerError(VaultStationManagerError(203021), ErrorCategory.permissions())
                )
            } catch (e: Exception) {
                // Catches any decoding or lookup failure and attaches the raw response text to
                // help with diagnosis.
                val vaultStnMgrError = StationManagerError(VaultStationManagerError(203006), ErrorCategory.permissions())
                vaultStnMgrError.putArg("UserName", userName)
                vaultStnMgrError.putArg("ResponseMessage", serverResult.json.toString())
                return@parsePermissions ClientPermissionsResponse(
                        isEnabled = false,
                        isAppStoreEnabled = false,
                        error = vaultStnMgrError
                )
            }
        }

        /**
         * Passes null as the second query argument. The result, including its error, is returned
         * unchanged.
         */
        private suspend fun fetchPermissionsResponse(vNtt: String, appDependencies: AppDependencies, vault: Vault): VaultNetworkingResult {
            return appDependencies.vaultApi.getQuery(vNtt, null, vault)
        }
    }

}
