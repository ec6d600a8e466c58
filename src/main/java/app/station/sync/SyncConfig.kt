/*
 * Suspends to sync a station for a named user from an already received SyncApiResponse, producing
 * a DocumentsResponse.
 */
package app.station.sync

import android.content.Context
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.objects.AppDependencies
import com.velmeria.vault.station_manager.objects.Station

interface SyncConfig {
    suspend fun sync(
        appComps: AppDependencies,
        context: Context,
        vault: Vault,
        station: Station,
        username: String,
        syncApiResponse: SyncApiResponse
    ): DocumentsResponse
}
