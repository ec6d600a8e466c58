package app.sync.local

import R5.g_2
import app.version.VersionedDoc

/**
 * Abstract data source behind the document sync.
 */
abstract class SyncDataSource {
    abstract val pendingIds: List<String>
    abstract val changesFlow: g_2
    abstract val statusFlow: g_2

    abstract suspend fun loadState()
    abstract suspend fun saveItem(item: ErrorEntity)
    abstract suspend fun clearState()
    abstract suspend fun uploadDocuments(documents: List<VersionedDoc>)
    abstract suspend fun fetchVersions()
    abstract suspend fun applyChanges()
    abstract suspend fun downloadDocuments()
    abstract suspend fun markSynced(documents: List<VersionedDoc>)
    abstract suspend fun recordResult(result: SyncResult)
    abstract suspend fun resolveConflicts()

    /**
     * Uploads [newDocs], then marks [updatedDocs] as synced.
     */
    open suspend fun syncDocuments(newDocs: List<VersionedDoc>, updatedDocs: List<VersionedDoc>) {
        // Upload comes first. If uploadDocuments throws, nothing in updatedDocs is marked as
        // synced.
        uploadDocuments(newDocs)
        markSynced(updatedDocs)
    }

    /**
     * Fetches versions, applies changes, then downloads documents.
     */
    suspend fun syncAll() {
        // The steps run in sequence, and an exception in any step skips the steps after it.
        fetchVersions()
        applyChanges()
        downloadDocuments()
    }

}
