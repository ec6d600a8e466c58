package state

import android.content.Context
import app.cache.VaultDocumentCache
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.ims.Cache.VaultQuery

/**
 * Reads the download and error statuses that the sync records per document.
 */
object DocumentStats {
    /** Every entry of the status cache, or null when the query cannot be built. */
    suspend fun fetchStatuses(vault: Vault, context: Context) =
        VaultQuery.create(arrayOf())?.let { VaultDocumentCache.createErrorCache(vault, context).queryCache(it) }
}
