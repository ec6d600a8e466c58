/*
 * Declares the rendition file cache of one vault: a suspending lookup by station document id, and
 * a suspending download that needs the API client, the vault, the document, a media dimension and
 * a Context.
 */
package app.cache

import android.content.Context
import app.cache2.VaultDocument
import app.vault.client.VaultApi
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.ims.Cache.File.VaultCacheFileResult

/**
 * The rendition file cache of one vault (VaultCacheImpl).
 */
interface VaultCache2 {
    suspend fun queryByStationDocumentId(documentId: String): VaultFileCacheResult

    suspend fun downloadFile(vaultApi: VaultApi, vault: Vault, document: VaultDocument, supportedMediaDimension: String, context: Context): VaultCacheFileResult
}
