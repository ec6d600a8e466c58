package app.version

import app.version2.Version
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.objects.AppDependencies
import org.json.JSONObject

/**
 * The vault's version (from sync JSON or the vault detail) and the version this app runs.
 */
interface VaultVersionFetcher {
    suspend fun fetchVersion(appComps: AppDependencies, vault: Vault, jsonObject: JSONObject?): VaultVersionResponse

    fun getMinimumVersion(): Version?
}
