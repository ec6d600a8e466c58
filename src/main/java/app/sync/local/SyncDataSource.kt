package app.sync.local

import kotlinx.coroutines.flow.Flow

/**
 * Abstract data source behind the document sync.
 */
abstract class SyncDataSource {
    abstract val storedErrors: List<ErrorEntity>
    abstract val storedErrorsFlow: Flow<List<ErrorEntity>>
    abstract val statusFlow: Flow<SyncResult?>

    abstract suspend fun loadDocumentVersions(): List<DocumentVersionRecord>
    abstract suspend fun insertError(item: ErrorEntity)
    abstract suspend fun loadChangedVersions(): List<DocumentVersionRecord>
    abstract suspend fun deleteVersions(documents: List<DocumentVersionRecord>)
    abstract suspend fun deleteErrors()
    abstract suspend fun deleteSyncResults()
    abstract suspend fun deleteAllVersions()
    abstract suspend fun upsertVersions(documents: List<DocumentVersionRecord>)
    abstract suspend fun recordResult(result: SyncResult)
    abstract suspend fun loadSyncResult(): SyncResult?

    /**
     * Deletes [removedDocs], then stores [updatedDocs].
     */
    open suspend fun replaceVersions(removedDocs: List<DocumentVersionRecord>, updatedDocs: List<DocumentVersionRecord>) {
        // The delete comes first. If deleteVersions throws, nothing in updatedDocs is stored.
        deleteVersions(removedDocs)
        upsertVersions(updatedDocs)
    }

    /**
     * Deletes the stored errors, the sync result, then the document versions.
     */
    suspend fun clearAll() {
        // The steps run in sequence, and an exception in any step skips the steps after it.
        deleteErrors()
        deleteSyncResults()
        deleteAllVersions()
    }

}
