/*
 * Sync happens in two steps. sendSyncRequest suspends and may return no result. Only a non-null
 * result can go to handleSyncResult, which gives a SyncResult or null. getSyncConfig supplies the
 * SyncConfig.
 */
package app.station.sync

import android.content.Context
import app.station.state.SyncResult
import app.vault.client.VaultNetworkingResult
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.objects.AppDependencies

interface StationSyncStrategy {
    fun getSyncConfig(): SyncConfig
    suspend fun sendSyncRequest(dependencies: AppDependencies, context: Context, vault: Vault): VaultNetworkingResult?
    fun handleSyncResult(result: VaultNetworkingResult, appComps: AppDependencies, context: Context): SyncResult?
}
