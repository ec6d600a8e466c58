/*
 * Turns vault documents into UI rows that carry each document's sync status and update state, and
 * answers whether the effective date field can be queried. loadDocumentsWithMetadata first reads
 * statuses for the stored vault and builds a change-type map from cached version entries. It then
 * looks both up by documentId for each document. Documents without a documentId are dropped from
 * the result, and a missing vault gives no statuses rather than an error.
 */
package app.documents2

import app.cache.CacheFieldDefinitions
import app.cache.DocumentFieldBuilder
import app.cache.optBooleanOrNull
import app.cache.optObjectAt
import app.cache.optStringOrNull
import app.cache2.VaultDocument
import app.station.state.DocumentStatus
import app.document.DocumentUiData
import app.util.toDocumentUiData
import app.version.CacheRefresher
import app.version.ChangeType
import app.version.VersionedDoc
import com.velmeria.vault.station_manager.objects.AppDependencies
import com.velmeria.vault.station_manager.objects.DocumentSyncState
import com.velmeria.vault.station_manager.objects.VaultStorage

/**
 * Combines a station's documents with their sync status and change type.
 */
class StationDocumentSource(private val appComps: AppDependencies) {

    private suspend fun loadDocumentStatuses(): Map<String, DocumentStatus?> {
        val appDependencies = appComps
        val context = appDependencies.context
        val vault = VaultStorage.loadVault(context)
        // With no stored vault the map is empty, so every document then gets a null status.
        if (vault == null) return emptyMap()
        val documentSyncState = DocumentSyncState.fetchDocumentStatuses(vault, context)
        return documentSyncState
    }

    private suspend fun buildChangeTypeMap(
        documents: List<VaultDocument>
    ): Map<String, ChangeType?> {
        val changeTypes = mutableMapOf<String, ChangeType?>()
        val entries = CacheRefresher.loadEntries(appComps)
        // Keys each cached entry by document id plus major and minor version, so a state applies
        // only to the exact version a document has; if entries share a key, associate keeps the
        // last one.
        val updateStateMap =
            entries.associate { data ->
                VersionedDoc(data.documentId, data.major, data.minor) to
                        data.documentUpdateState
            }

        for (document in documents) {
            val vaultDocumentId = document.vaultDocumentId
            val majorVersion = document.majorVersion
            val minorVersion = document.minorVersion
            val documentId = document.documentId

            // Documents missing any of the four ids get no entry. The result is keyed by
            // documentId, but the lookup uses vaultDocumentId: document d1 with vault id v9 at
            // version 2.1 takes the state stored for (v9, 2, 1).
            if (vaultDocumentId != null && majorVersion != null && minorVersion != null && documentId != null) {
                val key = VersionedDoc(vaultDocumentId, majorVersion, minorVersion)
                val updateState = updateStateMap[key]
                changeTypes[documentId] = updateState
            }
        }

        return changeTypes
    }

    suspend fun loadDocumentsWithMetadata(
        documents: List<VaultDocument>?
    ): List<DocumentUiData> {
        // A null list gives an empty result without touching storage or the version cache.
        if (documents == null) return emptyList()

        val statuses = loadDocumentStatuses()
        val changeTypes = buildChangeTypeMap(documents)
        return documents
            .filter { it.documentId != null }
            .map { document ->
                val documentId = document.documentId!!
                val documentStatus = statuses[documentId]
                val changeType = changeTypes[documentId]
                document.toDocumentUiData(documentStatus, changeType)
            }
    }

    /**
     * True when there is no field config, or when the effective date field is queryable and not disabled.
     */
    fun isEffectiveDateQueryable(): Boolean {
        val config = DocumentFieldBuilder
            .loadFieldConfig(appComps, appComps.context)
            ?: return true
        for (index in 0 until config.length()) {
            // Fields lacking a name or either flag are skipped, not defaulted. An effective date
            // field without "disabled" never matches.
            val field = config.optObjectAt(index) ?: continue
            val name = field.optStringOrNull("name") ?: continue
            val isQueryable = field.optBooleanOrNull("isQueryable") ?: continue
            val disabled = field.optBooleanOrNull("disabled") ?: continue
            if (name == CacheFieldDefinitions.effectiveDateField.fieldName && !disabled && isQueryable) {
                return true
            }
        }
        // A config exists but has no enabled, queryable effective date field.
        return false
    }
}
