/*
 * Wraps a per-vault VaultFileCache and converts its results into VaultFileCacheResult or
 * VaultCacheFileResult values with wrapped errors. The file cache is built once in the constructor
 * and may be null; then every method returns an error result instead of touching it. Lookups by
 * station document ID build a where clause, turn it into a select query and pass it through
 * queryDocumentRenditions, which wraps failures with CacheError(200000). downloadFile checks the
 * document's ids and versions first, then asks the file cache to fetch the rendition.
 */
package app.cache

import android.content.Context
import app.cache2.VaultDocument
import app.response.ErrorCategory
import app.response.VaultError
import app.vault.client.VaultApi
import com.velmeria.vault.android.ims.core.error.AuthError
import com.velmeria.vault.android.ims.core.error.VaultCacheError
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.errors.CacheError
import com.velmeria.vault.station_manager.ims.Cache.VaultQueryCriteria
import com.velmeria.vault.station_manager.ims.Cache.File.DocumentRenditionMetadata
import com.velmeria.vault.station_manager.ims.Cache.File.VaultCacheFileResult
import com.velmeria.vault.station_manager.ims.Cache.File.VaultFileCache
import error.display.StationManagerError

open class VaultCacheImpl(
    vault: Vault,
    context: Context,
) : VaultCache2 {

    /**
     * Can be null when VaultFileCache.create returns null, so each method checks it before use.
     */
    val fileCache: VaultFileCache? = VaultFileCache.create(vault, context)


    companion object {
        fun create(vault: Vault, context: Context): VaultCacheImpl = VaultCacheImpl(vault, context)
    }

    open suspend fun removeAllEntries(): StationManagerError? {
        val vaultFileCache = fileCache
            ?: return StationManagerError(CacheError(200004), "com.velmeria.stationmanager.cache")

        val result = vaultFileCache.removeAllEntries()
        // Null means success; a failure is reported as CacheError(200000), with the underlying
        // error passed along as the third argument.
        return if (result.error != null) {
            StationManagerError(CacheError(200000), "com.velmeria.stationmanager.cache", result.error)
        } else {
            null
        }
    }

    override suspend fun queryByStationDocumentId(documentId: String): VaultFileCacheResult {
        // Matches the single row whose StationDocumentID equals documentId.
        val whereClause = arrayOf<Any>(VaultQueryCriteria.equalTo("StationDocumentID", documentId))
        val vaultSelectQuery = com.velmeria.vault.station_manager.ims.Cache.File.VaultSelectQuery.create(whereClause)
        // VaultSelectQuery.create can return null; that case gets the same CacheError(200000) that
        // queryDocumentRenditions uses for a null query.
        return if (vaultSelectQuery != null) {
            queryDocumentRenditions(vaultSelectQuery)
        } else {
            VaultFileCacheResult(entries = null, error = StationManagerError(CacheError(200000), "com.velmeria.stationmanager.cache"))
        }
    }

    open suspend fun queryByStationDocumentIds(documentIds: List<String>): VaultFileCacheResult {
        // Matches every row whose StationDocumentID appears in documentIds.
        val whereClause = arrayOf<Any>(VaultQueryCriteria.inList("StationDocumentID", documentIds))
        val vaultSelectQuery = com.velmeria.vault.station_manager.ims.Cache.File.VaultSelectQuery.create(whereClause)
        return if (vaultSelectQuery != null) {
            queryDocumentRenditions(vaultSelectQuery)
        } else {
            VaultFileCacheResult(entries = null, error = StationManagerError(CacheError(200000), "com.velmeria.stationmanager.cache"))
        }
    }

    /**
     * Fetches the file for the document object in the given media dimension through the file cache.
     */
    override suspend fun downloadFile(vaultApi: VaultApi, vault: Vault, document: VaultDocument, supportedMediaDimension: String, context: Context): VaultCacheFileResult {
        return this.fileCache?.let {
            val documentId = document.documentId
            val vaultDocumentId = document.vaultDocumentId
            val majorVersionNumber = document.majorVersion
            val minorVersionNumber = document.minorVersion
            // All four values must be present; the version numbers are only checked here and are
            // not passed to fetchFile.
            if (documentId != null && vaultDocumentId != null && majorVersionNumber != null && minorVersionNumber != null) {
                val renditionMetadata = DocumentRenditionMetadata(documentId, document, supportedMediaDimension)
                // Sent along with the fetch request as the header
                // X-Exclude-Overlay-And-Signature-Page with the value "true".
                val customHeader = mapOf("X-Exclude-Overlay-And-Signature-Page" to "true")
                it.fetchFile(
                    vaultApi,
                    renditionMetadata,
                    vault,
                    customHeader
                    , context)
            } else {
                // A missing id or version is reported as VaultCacheError(105000).
                val vaultError = VaultError(errorType = VaultCacheError(105000), domain = ErrorCategory.VaultCacheError)
                VaultCacheFileResult(null, vaultError)
            }
        } ?: run {
            // With no file cache, the result carries AuthError(100005).
            val authError = VaultError(errorType = AuthError(100005), domain = ErrorCategory.AuthError)
            VaultCacheFileResult(null, authError)
        }
    }

    open suspend fun queryDocumentRenditions(vaultSelectQuery: com.velmeria.vault.station_manager.ims.Cache.File.VaultSelectQuery?): VaultFileCacheResult {
        return this.fileCache?.let { fileCache ->
            if (vaultSelectQuery == null) {
                VaultFileCacheResult(entries = null, error = StationManagerError(CacheError(200000), "com.velmeria.stationmanager.cache"))
            } else {
                val vaultCacheFileDocResult = fileCache.queryDocumentRenditions(vaultSelectQuery)
                if (vaultCacheFileDocResult.error != null) {
                    // Keeps the file cache's error as the cause inside a CacheError(200000).
                    VaultFileCacheResult(entries = null, error = StationManagerError(CacheError(200000), "com.velmeria.stationmanager.cache", vaultCacheFileDocResult.error))
                } else {
                    VaultFileCacheResult(vaultCacheFileDocResult.result, null)
                }
            }
        } ?: run {
            val cacheError = StationManagerError(CacheError(200004), "com.velmeria.stationmanager.cache")
            // Returns from queryDocumentRenditions itself with CacheError(200004) when there is no
            // file cache.
            return VaultFileCacheResult(null, cacheError)
        }
    }

}
