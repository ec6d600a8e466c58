/*
 * Keeps the library's document lists in two state flows and serves the cache-service calls. Each
 * call reads the stored vault and station, loads the selected categories, and queries a JSON
 * document cache using a sort order kept in key-value preferences. refreshDocuments fills both the
 * full list and the category-filtered list, and reset clears them. loadDocuments builds a recent
 * list from the recent-object map, keeping at most ten documents whose mapped values rank highest.
 * getInstance returns one lazily built instance backed by the app globals.
 */
package app.documents3

import android.content.Context
import app.cache.SortPreferenceKeys
import app.cache.VaultSupportingDocumentResult
import app.cache.VaultDocumentCache
import app.cache2.VaultDocument
import app.storage.KeyValueStore
import app.sort.SortListType
import app.sort.SortType
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.objects.AppDependencies
import com.velmeria.vault.station_manager.objects.AppGlobals
import com.velmeria.vault.station_manager.objects.StationStorage
import com.velmeria.vault.station_manager.objects.SyncManager
import com.velmeria.vault.station_manager.objects.VaultStorage
import kotlinx.coroutines.flow.MutableStateFlow
import galnotro.GalnoTro

class LibraryViewModel(
    private val appComps:  AppDependencies,
    private val sharedPref: KeyValueStore,
) : DocumentsCacheService {

    /**
     * refreshDocuments returns early without touching the flows when the vault or station is
     * missing, so old lists stay until reset sets them back to null.
     */
    fun reset() {

        this.documentsState.value = null

        this.filteredDocumentsState.value = null

    }

    /**
     * The full sorted list. It is null until a refresh finds both a vault and a station.
     */
    private val documentsState: MutableStateFlow<List<VaultDocument>?> =

        MutableStateFlow(null)

    override val documents get() = documentsState

    private val filteredDocumentsState:
        MutableStateFlow<List<VaultDocument>?> =

        MutableStateFlow(null)

    override val filteredDocuments get() = filteredDocumentsState

    /**
     * Uses the app context from the dependencies and asks for the filtered list, but both flows
     * are still updated.
     */
    suspend fun refresh() {

        refreshDocuments(

            context = appComps.context,
            returnFiltered = true,

        )

    }

    override suspend fun refreshDocuments(

        context:        Context,
        returnFiltered: Boolean,

    )

    : List<VaultDocument>? {

        val vault = VaultStorage.loadVault(context) ?: return null
        val station = StationStorage.loadStation(context) ?: return null
        val center = appComps.categoriesManager.loadCategories(appComps, station, vault, context)
        val categories = center.selectedCategories

        // The full library reads the all-documents preference key and falls back to A_Z.
        val sortType = getSortType(SortListType.SORT_LIST_ALL_DOCUMENTS)

        val manager = VaultDocumentCache.createJsonCache(vault, context)

        // The same cache is queried twice with one sort order: once unfiltered for documents, and
        // once limited to the selected categories for filteredDocuments.
        val resultCached =

            manager
                .queryWithSort(sortType = sortType)
                .entries

        val result = resultCached?.toList()

        val resultCachedFiltered =

            manager
                .queryWithSort(sortType, categories)
                .entries

        val result2 =

            resultCachedFiltered
                ?.toList()

        this.documentsState.value = result

        this.filteredDocumentsState.value = result2

        // Both flows are set before returning, whichever list the caller asked for.
        return if (returnFiltered) result2 else result

    }

    override suspend fun loadDocuments(context: Context): List<VaultDocument>? {

        val vault = VaultStorage.loadVault(context) ?: return null

        val station =

            StationStorage.loadStation(context) ?: return null

        val center = appComps.categoriesManager.loadCategories(appComps, station, vault, context)

        val categories = center.selectedCategories

        // Maps a document id to a value stored as a string, which later code parses as a Long to
        // rank documents.
        val globalVault = appComps.recentVaultObjects.recentObjects
        val sortType = this.getSortType(SortListType.SORT_LIST_RECENT_DOCUMENTS)

        val manager = VaultDocumentCache.createJsonCache(vault, context)

        val queryResult =

            manager

                .queryFilteredDocuments(

                    eid = globalVault,
                    categoryList = categories,
                    sortType = sortType,

                )

        val resultCached =

            queryResult
                .entries
                ?.toList()

        // Only a null cache result stops here. An empty list goes on and yields an empty list.
        if (resultCached == null) return null

        return this.filterSortedDocs(

            docs = resultCached,
            vaultIdMap = globalVault,

        )

    }

    override suspend fun fetchDocumentInfo(

        document: VaultDocument,

        vault: Vault,
        context: Context,

    )

    : VaultSupportingDocumentResult {

        // Builds a new JSON cache on each call, for the vault passed in rather than the stored
        // one.
        val manager = VaultDocumentCache.createJsonCache(vault, context)

        return manager.loadDocuments(document, context)

    }

    override fun getSortType(sortListType: SortListType): SortType {

        val defaultValue: SortType

        val sortTypePrefKey: String

        if (sortListType == SortListType.SORT_LIST_ALL_DOCUMENTS) {

            defaultValue = SortType.A_Z
            sortTypePrefKey = SortPreferenceKeys.allDocumentsSortKey()

        } else {

            defaultValue = SortType.LAST_VIEWED_DATE_FIRST
            sortTypePrefKey = SortPreferenceKeys.recentDocumentsSortKey()

        }

        val sortType = this.sharedPref.getString(sortTypePrefKey)

        return if (sortType != null) {

            // Stored strings come from setSortType's name. valueOf throws IllegalArgumentException
            // for any other string.
            SortType.valueOf(sortType)

        } else {

            defaultValue

        }

    }

    override fun setSortType(

        sortType:     SortType,
        sortListType: SortListType,

    ) {

        // Any list type other than all-documents shares the recent-documents key, as in
        // getSortType.
        val sortTypePrefKey = if (sortListType == SortListType.SORT_LIST_ALL_DOCUMENTS) {

            SortPreferenceKeys.allDocumentsSortKey()

        } else {

            SortPreferenceKeys.recentDocumentsSortKey()

        }

        this.sharedPref.putString(sortTypePrefKey, sortType.name)

    }

    private fun filterSortedDocs(

        docs:        List<VaultDocument>,
        vaultIdMap:  Map<String, String>,

    )

    : List<VaultDocument> {

        // Example: docs a, b, c and map {a:7, b:30, c:7, z:99}. z is dropped because no doc has
        // that id. The ranked values are [30, 7], so all three entries stay, and a, b, c come back
        // in the query's order.
        val idMap = this.buildIdMap(docs, vaultIdMap)

        // The query's sort order is kept. take(10) is needed because tied values can let more than
        // ten documents through the ranking.
        return this.filterByMap(docs, idMap)
            .take(10)

    }

    private fun filterByMap(

        docs:  List<VaultDocument>,
        idMap: Map<String, String>,

    )

    : List<VaultDocument> =

        docs
            .filter(

                predicate = { it -> it.documentId in idMap },

            )

    private fun buildIdMap(docs: List<VaultDocument>, vaultIdMap: Map<String, String>): Map<String, String> {

        val entries = this.selectDocsByIds(docs, vaultIdMap)
        val ids = this.toIdList(entries)

        return this.filterMapByValues(entries, ids)

    }

    private fun filterMapByValues(

        entries: Map<String, String>,
        ids:     List<String>,

    )

    : Map<String, String> {

        return entries

            .filter(

                predicate = { entry -> entry.value in ids },

            )

    }

    // The ten largest distinct numeric values, back as strings
    private fun toIdList(entries: Map<String, String>): List<String> {

        // Example: values "5", "12", "5", "3" become {5, 12, 3}, then [12, 5, 3]. Every value must
        // parse as a Long. Rebuilding the strings turns "007" into "7", which then matches no
        // entry in filterMapByValues.
        return entries
            .values
            .toSet()
            .map { it.toLong() }
            .sorted()
            .reversed()
            .take(10)
            .map { it.toString() }

    }

    /**
     * Keeps only the vaultIdMap entries whose key is the id of a listed document. Any exception is
     * logged along with the sync flag and gives an empty map, so loadDocuments then returns an
     * empty list.
     */
    private fun selectDocsByIds(docs: List<VaultDocument>, vaultIdMap: Map<String, String>): Map<String, String> = try {

        val documentIds = docs.map { it.documentId }
        val result = mutableMapOf<String, String>()

        vaultIdMap.forEach { (docId, vaultId) ->

            if (docId in documentIds) result.put(docId, vaultId)

        }

        result

    } catch (e: Exception) {

        GalnoTro.logDebug(e.stackTraceToString() + "\nSync in Progress: ${SyncManager.syncInProgressState.value}")

        emptyMap()

    }

    companion object {

        /**
         * lazy in its default mode builds the instance once, synchronized across threads.
         */
        private val lazyInstance by lazy {

            LibraryViewModel(AppGlobals, AppGlobals.preferences)

        }

        fun getInstance(): LibraryViewModel = lazyInstance

    }

}
