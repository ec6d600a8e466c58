/*
 * Keeps the locally stored document version records in step with a given list of vault documents,
 * working only through the dependencies' sync data source; when that source is null, refresh
 * returns without doing anything. refresh first resets expired entries, then loads the stored
 * versions and compares them with the versions built from the records. When nothing is stored yet,
 * the vault versions are written as unchanged entries with no removals. Otherwise the removed
 * documents and the merged delta are computed, and they are written only if either is non-empty.
 */
package app.version

import android.content.Context
import app.cache.DocumentSync
import app.cache2.VaultDocument
import app.network.NetworkClock
import app.sync.local.DocumentVersionRecord
import app.sync.local.SyncDataSource
import com.velmeria.vault.station_manager.objects.AppDependencies
import java.util.concurrent.TimeUnit

object CacheRefresher {
    suspend fun refresh(
        appComps: AppDependencies,
        context: Context,
        records: List<VaultDocument>
    ) {
        val syncDataSource = appComps.syncDataSource ?: return
        // Expired entries are reset before the stored state is compared with the given records
        CacheRefresher.refreshEntries(appComps, context, syncDataSource)

        val storedVersions = syncDataSource.loadDocumentVersions()
        val vaultVersions = DocumentSync.toVersionedDocs(records)

        if (storedVersions.isEmpty()) {
            CacheRefresher.removeEntries(syncDataSource, vaultVersions)
        } else {
            CacheRefresher.updateEntries(syncDataSource, storedVersions, vaultVersions)
        }
    }

    suspend fun refreshEntries(
        appComps: AppDependencies,
        context: Context,
        syncDataSource: SyncDataSource
    ) {
        // Each changed record is checked on its own, and only the records that come back reset are
        // collected, so all of them are written in one upsert.
        val records = syncDataSource.loadChangedVersions()
        val toSync = mutableListOf<DocumentVersionRecord>()
        records.forEach { record ->
            val refreshed = CacheRefresher.evaluateEntry(appComps, context, record)
            if (refreshed != null) {
                toSync.add(refreshed)
            }
        }
        // When no entry has expired, the data source is not written at all.
        if (toSync.isNotEmpty()) {
            syncDataSource.upsertVersions(toSync)
        }
    }

    suspend fun loadEntries(appComps: AppDependencies): List<DocumentVersionRecord> {
        val syncDataSource = appComps.syncDataSource ?: return emptyList()
        return syncDataSource.loadDocumentVersions() ?: emptyList()
    }

    private fun evaluateEntry(
        appComps: AppDependencies,
        context: Context,
        record: DocumentVersionRecord
    ): DocumentVersionRecord? {
        // A record without a timestamp can never expire, so it is left as it is.
        val ts = record.timestamp ?: return null
        // The age is measured against the network clock in milliseconds, the same unit that
        // isExpired compares against.
        val now = NetworkClock.currentTime().time
        if (!isExpired(appComps, context, ts, now)) return null
        // The reset keeps the id and version numbers but sets the state to NONE and drops the
        // timestamp, so the entry is not checked for expiry again.
        return DocumentVersionRecord(
            documentId = record.documentId,
            major = record.major,
            minor = record.minor,
            documentUpdateState = ChangeType.NONE,
            timestamp = null
        )
    }

    private suspend fun removeEntries(
        syncDataSource: SyncDataSource,
        list: List<VersionedDoc>
    ) {
        val noneChanges = DocumentSync.toNoneChanges(list)
        syncDataSource.replaceVersions(emptyList(), noneChanges)
    }

    private suspend fun updateEntries(
        syncDataSource: SyncDataSource,
        storedVersions: List<DocumentVersionRecord>,
        vaultVersions: List<VersionedDoc>
    ) {
        val removed = DocumentSync.removedDocs(storedVersions, vaultVersions)
        val delta = DocumentSync.mergeDocuments(storedVersions, vaultVersions)
        // Skips the write when no document was removed and nothing changed.
        if (removed.isEmpty() && delta.isEmpty()) return
        syncDataSource.replaceVersions(removed, delta)
    }

    // An entry is expired once it is older than the configured number of days
    fun isExpired(appComps: AppDependencies, context: Context, timestamp: Long, now: Long): Boolean {
        val days = appComps.restrictionsProvider.getDocumentHighlightTimer(context)
        val ageMs = now - timestamp
        // The comparison is strict: with days = 3 the limit is 259,200,000 ms, and an entry
        // exactly that old is not yet expired.
        return ageMs > TimeUnit.DAYS.toMillis(days.toLong())
    }
}
