/*
 * Tracks each document's download status in a vault's document caches and broadcasts every
 * processed batch of statuses. processSyncResults splits a batch into successes and everything
 * else. It removes the successes from the error cache and records the rest there only while
 * SyncManager.scope is set, then emits the whole batch on the shared flow. purgeDocuments clears a
 * set of documents from the last-state manager, the error cache, the file cache and the JSON cache
 * in that order, and stops at the first failure. The fetch methods read statuses back from cache
 * entries, reading SUCCESS when an entry stores no status name.
 */
package com.velmeria.vault.station_manager.objects

import android.content.Context

import app.cache.VaultCacheImpl
import app.cache.VaultDocumentCache
import app.cache.optStringOrNull
import app.cache.toVaultInfo

import app.cache2.VaultDocument

import app.response.ErrorCategory
import app.response.VaultError

import state.DocumentStats
import app.station.state.DocumentStatus
import app.station.state.DownloadStatusBroadcastPackage
import app.station.state.VaultDocumentIDsResult

import entries.CacheEntry

import com.velmeria.vault.android.ims.core.error.AuthError
import com.velmeria.vault.android.ims.core.error.VaultCacheError
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.R
import com.velmeria.vault.station_manager.errors.VaultStationManagerError
import com.velmeria.vault.station_manager.ims.Cache.File.VaultSelectQuery
import com.velmeria.vault.station_manager.ims.Cache.VaultQuery
import com.velmeria.vault.station_manager.ims.Cache.VaultQueryCriteria

import error.display.StationManagerError

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

import galnotro.GalnoTro

import org.json.JSONArray
import org.json.JSONObject

/**
 * Static cache operations and shared flow for document download status management.
 */
abstract class DocumentSyncState {
    companion object {

        /**
         * One batch is replayed to each new collector and ten more are buffered. Because overflow
         * drops the oldest batch, tryEmit never suspends, and a slow collector can miss older
         * batches.
         */
        private val events = MutableSharedFlow<Set<DownloadStatusBroadcastPackage>>(1, 10, BufferOverflow.DROP_OLDEST)

        // Emits every processed batch of download statuses
        var cacheScope: SharedFlow<Set<DownloadStatusBroadcastPackage>> = events.asSharedFlow()
            /**
             * Outside code gets only the read-only view, so emitting stays inside this companion.
             */
            private set

        /**
         * A null entry gives null and a missing status name gives SUCCESS. A name that matches no
         * DocumentStatus constant is logged and also gives null, so callers cannot tell it apart
         * from a missing entry.
         */
        private fun parseStatus(entry: CacheEntry?): DocumentStatus? {
            if (entry == null) return null
            val statusName = entry.get(VaultDocumentCache.downloadStatusKey) as? String
            val error = entry.get(VaultDocumentCache.errorMessageKey) as? String
            return try {
                // For example, "FAILED" gives DocumentStatus.FAILED, while an entry with no status
                // key gives SUCCESS.
                val status = statusName?.let { DocumentStatus.valueOf(it) } ?: DocumentStatus.SUCCESS
                status.errorMessage = error
                status
            } catch (e: IllegalArgumentException) {
                GalnoTro.logDebug("INVALID MyEnum value: $statusName | $e")
                null
            }
        }

        /**
         * Finds the entries whose status key equals "INPROGRESS". If the query cannot be built,
         * the ids are null and the result carries cache error 105000.
         */
        private suspend fun loadInProgress(cache: VaultDocumentCache): VaultDocumentIDsResult {
            val query = VaultQuery.create(arrayOf(
                VaultQueryCriteria.inSet(
                    VaultDocumentCache.downloadStatusKey,
                    setOf("INPROGRESS")
                )
            )) ?: return VaultDocumentIDsResult(
                null,
                VaultError(VaultCacheError(105000), ErrorCategory.cache())
            )

            val result = cache.queryCache(query)
            // Each matched entry must hold a String under "id", because the hard cast throws on a
            // missing or non-string value.
            val ids = result.entries.map { it.get("id") as String }
            return VaultDocumentIDsResult(ids, result.error)
        }

        /**
         * Builds one object per id with status FAILED and the localized file_purged message. A
         * null or empty list gives an empty array.
         */
        private fun buildFailedJson(list: List<String>?, context: Context): JSONArray {
            val jsonArray = JSONArray()
            list?.forEach { id ->
                val json = JSONObject()
                json.put("id", id)
                json.put(VaultDocumentCache.downloadStatusKey, DocumentStatus.FAILED)
                json.put(VaultDocumentCache.errorMessageKey, context.getString(R.string.file_purged))
                jsonArray.put(json)
            }
            return jsonArray
        }

        /**
         * Deletes file-cache records whose StationDocumentID is in ids. A missing file cache is
         * reported as auth error 100005. An unbuildable query or a null query result returns null,
         * which callers treat as success.
         */
        private suspend fun removeFileEntries(ids: Set<String>, vault: Vault, context: Context): VaultError? {
            val cache = VaultCacheImpl.create(vault, context)
            if (cache.fileCache == null) {
                return VaultError(
                    errorType = AuthError(100005),
                    domain = ErrorCategory.auth()
                )
            }

            val query = VaultSelectQuery.create(arrayOf(
                VaultQueryCriteria.inSet("StationDocumentID", ids)
            )) ?: return null

            // A null result means there is nothing to remove, so it returns no error.
            val records = cache.fileCache.query(query).result ?: return null
            return cache.fileCache.removeEntries(records).error
        }

        /**
         * Removes error-cache entries whose "id" matches the stationDocumentId of each package. A
         * null or empty set returns null without opening the cache.
         */
        private suspend fun removeFailedDownloads(
            toRemove: Set<DownloadStatusBroadcastPackage>?,
            vault: Vault,
            context: Context
        ): VaultError? {
            if (toRemove.isNullOrEmpty()) return null

            val cache = VaultDocumentCache.createErrorCache(vault, context)
            if (cache.jsonCache == null) {
                return (VaultError(
                    errorType = AuthError(100005),
                    domain = ErrorCategory.auth()
                ))
            }

            val query = VaultQuery.create(arrayOf(
                VaultQueryCriteria.inSet(
                    "id",
                    toRemove.mapTo(LinkedHashSet()) { it.stationDocumentId }
                )
            )) ?: return VaultError(VaultCacheError(105000), ErrorCategory.cache())

            val res = cache.queryCache(query)
            print("removing from failed downloads cache " + res.entries.size)
            return cache.jsonCache.removeEntries(res.entries)
        }

        /**
         * Removes entries from the error cache by "id". An unbuildable query returns cache error
         * 105000 here, unlike removeEntriesByStatus, which returns null in that case.
         */
        private suspend fun removeEntriesByIds(ids: Set<String>, vault: Vault, context: Context): VaultError? {

            val errorCache = VaultDocumentCache.createErrorCache(vault, context)

            if (errorCache.jsonCache == null) {
                return VaultError(
                    errorType = AuthError(100005),
                    domain = ErrorCategory.auth()
                )
            }
            val query = VaultQuery.create(arrayOf(
                VaultQueryCriteria.inSet(
                    "id",
                    ids
                )
            )) ?: return VaultError(VaultCacheError(105000), ErrorCategory.cache())

            val res = errorCache.queryCache(query)
            return errorCache.jsonCache.removeEntries(res.entries)
        }

        /**
         * Matches on "id" in the cache from createJsonCache, not the error cache. It queries
         * jsonCache directly rather than through queryCache.
         */
        private suspend fun removeEntriesByStatus(ids: Set<String>, vault: Vault, context: Context): VaultError? {
            val jsonCache = VaultDocumentCache.createJsonCache(vault, context)

            if (jsonCache.jsonCache == null) {
                return VaultError(
                    errorType = AuthError(100005),
                    domain = ErrorCategory.auth()
                )
            }

            val query = VaultQuery.create(arrayOf(
                VaultQueryCriteria.inSet(
                    "id",
                    ids
                )
            )) ?: return null

            val res = jsonCache.jsonCache.query(query).entries
            return jsonCache.jsonCache.removeEntries(res)
        }

        /**
         * Returns false when there are no ids to write. Otherwise it returns true once the FAILED
         * array has been handed to cacheEntries.
         */
        private suspend fun uploadFailedDocuments(
            ids: List<String>?,
            vault: Vault,
            context: Context,
            cache: VaultDocumentCache
        ): Boolean {
            val failedJson = buildFailedJson(ids, context)
            if (failedJson.length() <= 0) {
                return false
            }
            cache.cacheEntries(failedJson, vault)
            return true
        }

        /**
         * Writes the non-success packages into the error cache as a JSON array built by
         * toJsonArray.
         */
        private suspend fun syncDocuments(
            dependencies: AppDependencies,
            failedDownloads: Set<DownloadStatusBroadcastPackage>,
            vault: Vault,
            context: Context
        ) {
            // Without a running sync's scope, failures are not recorded at all.
            if (SyncManager.scope == null ||
                failedDownloads.isEmpty()
            ) return

            VaultDocumentCache.createErrorCache(vault, context)
                .cacheEntries(VaultDocumentCache.toJsonArray(failedDownloads), vault)
        }

        /**
         * Reads INPROGRESS ids from the error cache and writes FAILED entries for the same ids
         * into that same cache. It returns false when the query fails or finds nothing.
         */
        suspend fun uploadPendingDocuments(
            vault: Vault,
            context: Context
        ): Boolean {
            val cache = VaultDocumentCache.createErrorCache(vault, context)
            val ids = loadInProgress(cache).ids
            if (ids.isNullOrEmpty()) return false
            return uploadFailedDocuments(ids, vault, context, cache)
        }

        /**
         * Clears only the error cache; the file cache and JSON cache are left as they are.
         */
        suspend fun clearAllEntries(vault: Vault, context: Context): VaultError? {
            val cache = VaultDocumentCache.createErrorCache(vault, context)
            if (cache.jsonCache == null) {
                return VaultError(
                    errorType = AuthError(100005),
                    domain = ErrorCategory.auth()
                )
            }
            return cache.jsonCache.removeAllEntries()
        }

        suspend fun processSyncResults(
            deps: AppDependencies,
            downloads: Set<DownloadStatusBroadcastPackage>,
            vault: Vault,
            context: Context
        ) {
            // Anything other than SUCCESS counts as failed. For example, {A SUCCESS, B FAILED, C
            // INPROGRESS} gives success [A] and failed [B, C].
            val (success, failed) = downloads.partition {
                it.documentStatus == DocumentStatus.SUCCESS
            }

            // Remove successful documents from cache
            val removeError = removeFailedDownloads(success.toSet(), vault, context)
            // A removal error is only printed; the failed packages are still recorded and the
            // batch is still emitted.
            if (removeError != null) {
                println("Updating document status failed with removal error $removeError")
            }

            // Handle failed documents
            syncDocuments(deps, failed.toSet(), vault, context)

            // The whole batch is emitted, successes and failures alike. An empty batch is not
            // emitted, so collectors never receive an empty set.
            if (downloads.isNotEmpty()) {
                events.tryEmit(downloads)
            }
        }

        /**
         * Returns null for a null or empty set. Otherwise it runs the removals in order and
         * returns the first error, wrapped as StationManagerError 203020.
         */
        suspend fun purgeDocuments(
            documents: Set<VaultDocument>?,
            vault: Vault,
            dependencies: AppDependencies,
            context: Context
        ): StationManagerError? {
            if (documents.isNullOrEmpty()) return null

            // Drop the saved last state of every document that has vault info
            documents.filter { it.toVaultInfo() != null }
                .forEach { dependencies.docLastStateManager.remove(it.toVaultInfo()!!) }

            // Documents without a documentId are skipped, and repeated ids collapse into one.
            val ids = documents.mapNotNull { it.documentId }.toSet()

            // On the first failure the later removals are not attempted. Last-state entries
            // already removed above stay removed.
            removeEntriesByIds(ids, vault, context)?.let {
                return StationManagerError(VaultStationManagerError(203020), "com.velmeria.station_manager.sync", it)
            }

            removeFileEntries(ids, vault, context)?.let {
                return StationManagerError(VaultStationManagerError(203020), "com.velmeria.station_manager.sync", it)
            }
            removeEntriesByStatus(ids, vault, context)?.let {
                return StationManagerError(VaultStationManagerError(203020), "com.velmeria.station_manager.sync", it)
            }

            return null
        }

        /**
         * Looks only at the first error-cache entry with this id. No entry, or an unbuildable
         * query, gives null; an entry without a status name gives SUCCESS.
         */
        suspend fun fetchDocumentStatus(id: String, vault: Vault, context: Context): DocumentStatus? {
            val cache = VaultDocumentCache.createErrorCache(vault, context)
            val query = VaultQuery.create(arrayOf(VaultQueryCriteria.equalTo("id", id))) ?: return null
            return parseStatus(cache.queryCache(query).entries.firstOrNull())
        }

        /**
         * Entries with no "id" are dropped, and if two entries share an id the later one wins. A
         * status name that fails to parse maps to null, and a null result from fetchStatuses gives
         * an empty map.
         */
        suspend fun fetchDocumentStatuses(vault: Vault, context: Context): Map<String, DocumentStatus?> {
            return DocumentStats.fetchStatuses(vault, context)?.entries
                ?.map { it.json.optStringOrNull("id") to parseStatus(it) }
                ?.filter { it.first != null }
                ?.associate { it.first!! to it.second } ?: mapOf()
        }
    }
}
