/*
 * Resolves a vault's version and wraps the outcome in a VaultVersionResponse. When a sync JSON
 * object is supplied, no request is made: it is mapped to a networking result and the version is
 * read from the first entry of its properties. Otherwise the vault detail endpoint is queried and
 * the version is read from data.vault_version. The source is chosen with the same null test as the
 * request, so the parser always matches the payload shape.
 */
package app.version

import app.cache.firstItem
import app.cache.optArray
import app.cache.optObject
import app.cache.optStringOrNull as stringOrNull
import app.vault.client.VaultNetworkingResult
import app.version2.Version
import app.version2.VersionParser
import app.response.ErrorCategory
import app.response.VaultError
import com.velmeria.vault.android.ims.core.error.APIError
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.errors.VaultStationManagerError
import com.velmeria.vault.station_manager.helpers.ResponseErrorMapper
import com.velmeria.vault.station_manager.objects.AppDependencies
import error.display.StationManagerError
import org.json.JSONObject

object VaultVersionProvider : VaultVersionFetcher {
    override suspend fun fetchVersion(
        appComps: AppDependencies,
        vault: Vault,
        jsonObject: JSONObject?
    ): VaultVersionResponse {
        val result = resolveResponse(appComps, vault, jsonObject)
        val source = if (jsonObject != null) VaultVersionSource.SYNC_API else VaultVersionSource.VAULT_DETAIL
        return toVersionResult(result, source)
    }

    override fun getMinimumVersion(): Version? {
        return VersionParser.parseVaultVersion(VersionParser.normalizeAppVersion("253.0.0"))
    }

    fun parseSyncVersion(jsonObject: JSONObject): String? {
        val props = jsonObject.optArray("properties")
        // Only the first entry of properties is read; a missing array or an item that is not an
        // object gives null.
        val item = props?.let { firstItem(it) }
        val obj = item as? JSONObject
        return obj?.stringOrNull("version")
    }

    fun parseVaultDetailVersion(jsonObject: JSONObject): String? {
        val data = jsonObject.optObject("data")
        return data?.stringOrNull("vault_version")
    }

    fun parseVersion(jsonObject: JSONObject, vaultVersionSource: VaultVersionSource): Version? {
        // Any other source gives no raw string and therefore no version.
        val raw = when (vaultVersionSource) {
            VaultVersionSource.VAULT_DETAIL -> parseVaultDetailVersion(jsonObject)
            VaultVersionSource.SYNC_API -> parseSyncVersion(jsonObject)
            else -> null
        }
        return raw?.let { VersionParser.parseVaultVersion(it) }
    }

    fun toVersionResult(
        networkingResult: VaultNetworkingResult,
        vaultVersionSource: VaultVersionSource
    ): VaultVersionResponse {
        val apiErr = networkingResult.error
        val json = networkingResult.json
        // An API error wins even when a JSON body is also present.
        if (apiErr != null) {
            val err = StationManagerError(
                VaultStationManagerError(203028),
                "com.velmeria.station_manager.sync",
                apiErr
            )
            return VaultVersionResponse(null, err)
        }
        if (json != null) {
            val version = parseVersion(json, vaultVersionSource)
            if (version != null) {
                return VaultVersionResponse(version, null)
            }
        }
        // Reached both when there is no body and when no version could be parsed; the two cases
        // give the same error.
        val fallbackError = APIError(104000)
        val wrapped = VaultError(fallbackError, ErrorCategory.defaultCategory())
        val err = StationManagerError(
            VaultStationManagerError(203028),
            "com.velmeria.station_manager.sync",
            wrapped
        )
        return VaultVersionResponse(null, err)
    }

    private suspend fun resolveResponse(
        appComps: AppDependencies,
        vault: Vault,
        jsonObject: JSONObject?
    ): VaultNetworkingResult {
        // With a supplied payload, the network request is skipped entirely.
        if (jsonObject != null) {
            return ResponseErrorMapper.toSyncResult(jsonObject)
        }
        return appComps.vaultApi.getQuery("vaultmobile/vaultdetail", null, vault)
    }
}
