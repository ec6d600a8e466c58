package app.sync.local

import kotlinx.coroutines.flow.Flow

/**
 * Abstract data source behind the document sync.
 */
abstract class SyncDataSource {
    abstract val pendingIds: List<ErrorEntity>
    abstract val changesFlow: Flow<List<ErrorEntity>>
    abstract val statusFlow: Flow<SyncResult?>

    abstract suspend fun loadState(): List<DocumentVersionRecord>
    abstract suspend fun saveItem(item: ErrorEntity)
    abstract suspend fun clearState(): List<DocumentVersionRecord>
    abstract suspend fun uploadDocuments(documents: List<DocumentVersionRecord>)
    abstract suspend fun fetchVersions()
    abstract suspend fun applyChanges()
    abstract suspend fun downloadDocuments()
    abstract suspend fun markSynced(documents: List<DocumentVersionRecord>)
    abstract suspend fun recordResult(result: SyncResult)
    abstract suspend fun resolveConflicts(): SyncResult?

    /**
     * Uploads [newDocs], then marks [updatedDocs] as synced.
     */
    open suspend fun syncDocuments(newDocs: List<DocumentVersionRecord>, updatedDocs: List<DocumentVersionRecord>) {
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
