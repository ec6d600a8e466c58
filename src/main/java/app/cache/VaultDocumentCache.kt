/*
 * Wraps a VaultJSONCache and a VaultRelatedDocsCache for one Vault, so documents can be stored,
 * queried, filtered by category, sorted, and linked to their supporting documents. The companion
 * builds two kinds of instance: one whose fields come from stored definitions, and one with a
 * fixed three-field schema for download error rows, which toJsonArray produces. Each query method
 * builds a VaultQuery from criteria, logical operators and an optional sort, runs it through
 * queryCache, and passes the result to filterAndSortDocuments. That step turns entries into
 * VaultDocuments, applies the category selection and the in-memory orderings. loadDocuments finds
 * a document's relationships, falling back to the document's own list, fetches the targets by
 * vault id, matches their versions and marks which ones the station cache holds.
 */
package app.cache

import android.content.Context
import app.cache2.VaultDocument
import app.response.ErrorCategory
import app.response.VaultError
import app.sort.SortType
import app.station.state.CategoryLabelAndPublicKey
import app.station.state.DownloadStatusBroadcastPackage
import app.station.state.containsOnlyAllCategory
import com.velmeria.vault.android.ims.core.error.AuthError
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.errors.CacheError
import com.velmeria.vault.station_manager.ims.Cache.JSON.FieldType
import com.velmeria.vault.station_manager.ims.Cache.JSON.VaultJSONCache
import com.velmeria.vault.station_manager.ims.Cache.JSON.VaultJSONField
import com.velmeria.vault.station_manager.ims.Cache.Related.VaultRelatedDocsCache
import com.velmeria.vault.station_manager.ims.Cache.VaultQuery
import com.velmeria.vault.station_manager.ims.Cache.VaultQueryCriteria
import com.velmeria.vault.station_manager.objects.DocumentCategory
import error.display.StationManagerError
import operators.LogicalOperator
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from the companion factories; name and fields
 * are handed straight to VaultJSONCache.create.
 */
class VaultDocumentCache private constructor(name: String, private val vault: Vault, context: Context, fields: Array<VaultJSONField>) {

    companion object {
        /**
         * These keys are shared by toJsonArray and the error cache fields, so rows built by
         * toJsonArray line up with the error cache columns.
         */
        val downloadStatusKey = "DOWNLOADSTATUSKEY"
        val errorMessageKey = "ERRORMESSAGEKEY"
        private val downloadStatusField = VaultJSONField(downloadStatusKey, FieldType.TEXT)
        private val errorMessageField = VaultJSONField(errorMessageKey, FieldType.TEXT)
        /**
         * Each package becomes one object keyed exactly like the fields of createErrorCache. The
         * station document id goes under the internal JSON name of idField, and
         * the status name and the package's error message go under the two companion keys.
         */
        fun toJsonArray(downloadStatusBroadcastPackages: Set<DownloadStatusBroadcastPackage>): JSONArray {
            // An empty set gives an empty JSONArray.
            val jsonArray = JSONArray()
            downloadStatusBroadcastPackages.forEach {
                val jsonObject = JSONObject()
                jsonObject.put(
                    CacheFieldDefinitions.idField.internalJSONFieldName,
                    it.stationDocumentId
                )
                jsonObject.put(
                    downloadStatusKey,
                    it.documentStatus.name
                )
                jsonObject.put(
                    errorMessageKey,
                    it.errorMessage
                )
                jsonArray.put(jsonObject)
            }
            return jsonArray
        }

        fun createJsonCache(vault: Vault, context: Context): VaultDocumentCache {
            // The same "JSONCache" name keys both the field lookup and the store created in the
            // constructor.
            val cacheFields: List<VaultJSONField> = CacheFieldDefinitions.loadFieldsOrDefault("JSONCache", vault, context)
            return VaultDocumentCache("JSONCache", vault, context, cacheFields.toTypedArray())
        }

        fun createErrorCache(vault: Vault, context: Context): VaultDocumentCache {

            // The error cache ignores stored definitions and always has exactly these three
            // fields, in the same order toJsonArray writes them.
            val errorDocCacheFields: Array<VaultJSONField> =
                arrayOf(
                    CacheFieldDefinitions.idField,
                    downloadStatusField,
                    errorMessageField
                )
            return VaultDocumentCache("ErrorDocumentsCache", vault, context, errorDocCacheFields)
        }
    }

    /**
     * Passed to every sort criterion from buildSortQuery; a query built without a sort criterion
     * carries no page limit from this class.
     */
    private val pageLimit = 20000
    /**
     * VaultJSONCache.create returns a nullable value; the methods below check for null and return
     * an error result instead of querying.
     */
    val jsonCache: VaultJSONCache? = VaultJSONCache.create(name, vault, context, fields)
    /**
     * Nullable like jsonCache; only loadRelatedDocuments and buildDocumentList read it, and both
     * return CacheError(200004) when it is null.
     */
    private val relatedDocsCache: VaultRelatedDocsCache? = VaultRelatedDocsCache.getInstance(vault, context)

    /**
     * Any relationship lookup error ends the call with null documents; otherwise the
     * relationships, possibly an empty list, go to buildDocumentList.
     */
    suspend fun loadDocuments(currentDocument: VaultDocument, context: Context): VaultSupportingDocumentResult {

        val relResult = fetchDocumentsWithFallback(currentDocument)
        relResult.error?.let { return VaultSupportingDocumentResult(null, it) }
        return buildDocumentList(currentDocument, context, relResult.supportingDocumentRelationship)
    }

    /**
     * A cache error is wrapped as CacheError(200005) with the original error kept as vaultError;
     * list is the category selection and map is the id-to-value map used for last-viewed ordering.
     */
    private fun filterAndSortDocuments(n: CacheResult, list: List<DocumentCategory>?, sortType: SortType?, map: Map<String, String>?): DocumentsResult {
        if (n.error != null) {
            return DocumentsResult(
                entries = null,
                error = StationManagerError(
                    errorType = CacheError(200005),
                    domain = "com.velmeria.stationmanager.cache",
                    vaultError = n.error
                )
            )
        }

        var sortedList: List<VaultDocument> = n.entries.map { VaultDocument(it.json) }
        // The category filter is skipped when list is null or holds only the all category.
        // Example: selecting A and the unassigned category keeps a document with entries [A] and
        // one with null entries, and drops one with an empty list.
        list?.let { selected ->
            if (!containsOnlyAllCategory(selected)) {
                val publicKeys = selected.map { CategoryLabelAndPublicKey(it.label, it.publicKey) }
                val includeUncategorized = selected.any { it.isUnassignedCategory }


                // Membership uses equality against the built CategoryLabelAndPublicKey values, so
                // both label and public key must match.
                sortedList = sortedList.filter { doc ->
                    val ids = doc.entries
                    if (ids != null) ids.isNotEmpty() && ids.any { it in publicKeys }
                    else includeUncategorized
                }
            }
        }


        // Format and last-viewed orders are applied here in memory, because buildSortQuery gives
        // them only a name-ascending base order. sortedWith is stable, so ties keep that base
        // order. Last-viewed ordering needs the map; callers passing null get the base order.
        sortType?.let { sort ->

            if (sort == SortType.DOCUMENT_FORMAT_ASC || sort == SortType.DOCUMENT_FORMAT_DESC) {
                // Only the two format sorts use FormatComparator; every other sort type keeps the
                // order the cache returned.
                val formatComparator = FormatComparator(sort)
                sortedList = sortedList.sortedWith(formatComparator)
            }

            map?.let { eid ->
                if (sort == SortType.LAST_VIEWED_DATE_FIRST || sort == SortType.LAST_VIEWED_DATE_LAST) {
                    val viewedTimeComparator = ViewedTimeComparator(sort, eid)
                    sortedList = sortedList.sortedWith(viewedTimeComparator)
                }
            }
        }
        // On success entries is never null, though it can be an empty array.
        return DocumentsResult(
            entries = sortedList.toTypedArray(),
            error = null
        )
    }

    /**
     * Maps each sort type to one criterion on a single field. A null or unlisted type returns
     * null, so the query is left unsorted.
     */
    private fun buildSortQuery(sortType: SortType?): VaultQueryCriteria? {
        if (sortType == null) {
            return null
        }

        when (sortType) {
            SortType.DOCUMENT_NUMBER_ASC -> {
                return VaultQueryCriteria.ascending(CacheFieldDefinitions.documentNumberField.fieldName, pageLimit)
            }

            SortType.DOCUMENT_NUMBER_DESC -> {
                return VaultQueryCriteria.descending(CacheFieldDefinitions.documentNumberField.fieldName, pageLimit)
            }

            SortType.A_Z -> {
                return VaultQueryCriteria.ascending(CacheFieldDefinitions.nameField.fieldName, pageLimit)
            }

            SortType.Z_A -> {
                return VaultQueryCriteria.descending(CacheFieldDefinitions.nameField.fieldName, pageLimit)
            }

            SortType.EFFECTIVE_DATE_ASC -> {
                return VaultQueryCriteria.ascending(CacheFieldDefinitions.effectiveDateField.fieldName, pageLimit)
            }

            SortType.EFFECTIVE_DATE_DESC -> {
                return VaultQueryCriteria.descending(CacheFieldDefinitions.effectiveDateField.fieldName, pageLimit)
            }

            SortType.DOCUMENT_FORMAT_ASC, SortType.DOCUMENT_FORMAT_DESC, SortType.LAST_VIEWED_DATE_FIRST, SortType.LAST_VIEWED_DATE_LAST -> {
                return VaultQueryCriteria.ascending(CacheFieldDefinitions.nameField.fieldName, pageLimit)
            }

            else -> return null
        }
    }

    /**
     * Looks up relationships for this document's vault id. A null cache gives CacheError(200004),
     * and a lookup error is wrapped as CacheError(200006). When both error and records are null,
     * the result is an empty list with no error, which fetchDocumentsWithFallback then treats as
     * "nothing found".
     */
    private suspend fun loadRelatedDocuments(document: VaultDocument): SupportingDocumentRelationshipResult {
        if (this@VaultDocumentCache.relatedDocsCache == null || this@VaultDocumentCache.jsonCache == null) {
            return SupportingDocumentRelationshipResult(
                supportingDocumentRelationship = emptyList(),
                error = StationManagerError(
                    errorType = CacheError(200004),
                    domain = "com.velmeria.stationmanager.cache"
                )
            )
        } else {
            // Without the vault document id the result is CacheError(200000).
            val docId = document.vaultDocumentId ?: return SupportingDocumentRelationshipResult(
                supportingDocumentRelationship = emptyList(),
                error = StationManagerError(
                    errorType = CacheError(200000),
                    domain = "com.velmeria.stationmanager.cache"
                )
            )
            // The lookup is for a single id, given as a one-element list.
            val relCacheResult = relatedDocsCache.queryRelatedDocuments(listOf(docId))
            val error = relCacheResult.error
            val result = relCacheResult.records

            return if (error == null && result != null) {

                // Each record's source and target ids and versions are copied field by field into
                // a SupportingDocumentRelationship.
                val left = result.map { relationship ->
                    SupportingDocumentRelationship(relationship.sourceDocumentId,
                        relationship.sourceMajorVersion, relationship.sourceMinorVersion,
                        relationship.targetDocumentId, relationship.targetMajorVersion,
                        relationship.targetMinorVersion)
                }
                SupportingDocumentRelationshipResult(
                    supportingDocumentRelationship = left,
                    error = null
                )
            } else {
                SupportingDocumentRelationshipResult(
                    supportingDocumentRelationship = emptyList(),
                    error = error?.let {
                        StationManagerError(
                            errorType = CacheError(200006),
                            domain = "com.velmeria.stationmanager.cache",
                            vaultError = it
                        )
                    }
                )
            }
        }
    }

    /**
     * A document with null relationships yields an empty list.
     */
    private fun relatedEntriesOf(document: VaultDocument): List<SupportingDocumentRelationship> {
        return document.relationships
        ?: emptyList()

    }

    /**
     * Falls back to the relationships carried on the document only when the cache lookup succeeded
     * but found none; an error result is returned as it is, without fallback.
     */
    private suspend fun fetchDocumentsWithFallback(document: VaultDocument): SupportingDocumentRelationshipResult {

        val result = loadRelatedDocuments(document)

        return if (result.error == null && result.supportingDocumentRelationship.isEmpty()) {
            val relEntries = relatedEntriesOf(document)
            SupportingDocumentRelationshipResult(relEntries,null)
        } else {
            result
        }
    }

    /**
     * Steps: check both caches and the current vault id, fetch every relationship target by vault
     * id, match targets to versions, then ask the station cache which matches are already stored.
     */
    private suspend fun buildDocumentList(currentDocument: VaultDocument, context: Context, supportingDocEntries: List<SupportingDocumentRelationship>): VaultSupportingDocumentResult {

        if(relatedDocsCache == null || jsonCache == null) {
            return VaultSupportingDocumentResult(supportingDocuments =  null, error = StationManagerError(
                errorType = CacheError(200004),
                domain = "com.velmeria.stationmanager.cache",
                vaultError = null
            ))
        }

        val relatedDocumentId = currentDocument.vaultDocumentId ?: return VaultSupportingDocumentResult(supportingDocuments =  null, error = StationManagerError(
            errorType = CacheError(200000),
            domain = "com.velmeria.stationmanager.cache"
        ))

        // Relationships without a target id are dropped; repeated ids are passed on as they are.
        val lifecycleIds = supportingDocEntries.mapNotNull { it.targetDocumentId}
        val cacheQueryResult = fetchDocumentsByIds(ArrayList(lifecycleIds))
        if (cacheQueryResult.error != null) {
            return VaultSupportingDocumentResult(supportingDocuments =  null, error = cacheQueryResult.error)
        } else if (cacheQueryResult.entries == null) {
            return VaultSupportingDocumentResult(supportingDocuments =  null, error = cacheQueryResult.error)
        } else {
            // The array is sorted in place by versionId. find and findLatestDocument then see
            // entries in that order, so among equal matches the one with the smallest versionId
            // comes first.
            var queriedDocsEntries: Array<VaultDocument> = cacheQueryResult.entries
            if (queriedDocsEntries.size > 1) {
                queriedDocsEntries.sortWith(compareBy { it.versionId })
            }
            val findSupportDocsList = findSupportingDocuments(queriedDocsEntries, supportingDocEntries, currentDocument)
            // The station cache is opened on the same vault as jsonCache and queried by each
            // match's documentId.
            val cache = VaultCacheImpl.create(jsonCache.vault, context)
            val documentIds: List<String> = ArrayList(findSupportDocsList.mapNotNull { it.documentId })
            val cacheResult = cache.queryByStationDocumentIds(documentIds)

            if (cacheResult.error != null) {
                return VaultSupportingDocumentResult(supportingDocuments =  null, error = cacheResult.error)
            } else {
                // isCached compares each document's vaultDocumentId against docId values from the
                // station cache. A failed lookup, or null entries, counts as not cached.
                val cachedDocsResult = cacheResult.entries?.map { it.getDocumentId() }
                val dfdocs = ArrayList<SupportingDocument>()

                // The map result is discarded; documents without a vaultDocumentId are skipped, and
                // only dfdocs is used.
                findSupportDocsList.map { doc ->
                    val docId = doc.vaultDocumentId
                    val name = doc.name
                    val majorVersion = doc.majorVersion
                    val minorVersion = doc.minorVersion
                    val isCached = cachedDocsResult?.contains(docId) ?: false

                    // A match without a vaultDocumentId produces no SupportingDocument;
                    // sourceDocId is always the current document's vault id.
                    val directSupportDoc = docId?.let { directId ->
                        SupportingDocument(
                            docId = directId,
                            name = name,
                            majorVersion = majorVersion,
                            minorVersion = minorVersion,
                            sourceDocId = relatedDocumentId,
                            fileIsCached = isCached,
                            vaultObject = doc
                        )
                    }

                    directSupportDoc?.let {
                        dfdocs.add(it)
                    }
                    directSupportDoc
                }

                // An empty list is reported as null documents with no error, the same shape as "no
                // relationships found".
                return if (dfdocs.isEmpty()) {
                    VaultSupportingDocumentResult(supportingDocuments = null, null)
                } else {
                    VaultSupportingDocumentResult(supportingDocuments = dfdocs.toTypedArray(),null)
                }
            }
        }
    }

    /**
     * Without a JSON cache this returns empty entries with AuthError(100005); otherwise the
     * cache's entries and error are passed through unchanged.
     */
    suspend fun cacheEntries(array: JSONArray, vault: Vault): CacheResult {

        val cache = this.jsonCache ?: return CacheResult(emptyArray(), VaultError(
            AuthError(100005), ErrorCategory.ErrorContextHolder.domain()))


        val result = cache.cache( array, vault)
        return CacheResult(entries = result.entries, error = result.error)
    }

    /**
     * On a query error the entries are replaced by an empty array, so callers must check error
     * before trusting entries.
     */
    suspend fun queryCache(query: VaultQuery): CacheResult {

        val cache = this.jsonCache ?: return CacheResult(emptyArray(), VaultError(
            AuthError(100005), ErrorCategory.ErrorContextHolder.domain()))

        val queryResult = cache.query(query)
        if (queryResult.error == null) {
            return CacheResult(entries = queryResult.entries, error = null)
        }
        return CacheResult(emptyArray(), queryResult.error)
    }

    /**
     * Counts category use over every cached entry. Example: documents with categories [A, B], [A]
     * and null give {A: 2, B: 1}, numUnassigned 1 and totalNumDocs 3. Returns null when there are
     * no entries or no document has any category.
     */
    suspend fun getCacheStats(): CategoryAssignmentData? {
        val query = VaultQuery.create(arrayOf())

        val q = query!!
        val result = filterAndSortDocuments(queryCache(q),null,null,null)

        val getEntries = result.entries
        // When the query fails, entries are null; the result then has a null map and zero counts.
        if (getEntries != null && getEntries.isEmpty()) {
            return null
        } else {
            val docs = getEntries?.map { it.entries }
            var categories: ArrayList<CategoryLabelAndPublicKey>? = null // categories of all documents, null when there are no entries

            docs?.let {
                categories = ArrayList()
                for (category in docs.filterNotNull()) {
                    categories!!.addAll(category.filterNotNull())
                }
            }

            if (categories != null && (categories as ArrayList<CategoryLabelAndPublicKey>).isEmpty()) {
                return null
            }

            // category -> number of occurrences
            val categoryAndFreqMap = categories?.groupingBy { it }?.eachCount()
            // Only documents with null categories count as unassigned; a document with an empty
            // list counts in neither the map nor numUnassigned.
            val numDocumentsWithoutCategories = docs?.count { it == null } ?: 0
            val numDocuments = getEntries?.size ?: 0
            return CategoryAssignmentData (categoryAndFreqMap, numUnassigned = numDocumentsWithoutCategories, totalNumDocs = numDocuments)
        }
    }
    fun getJsonCacheOrNull(): VaultJSONCache? {
        return jsonCache
    }
    /**
     * Picks the highest major version, then the highest minor version; ties keep input order
     * because sortedWith is stable, and an empty list gives null.
     */
    fun findLatestDocument(docs: List<VaultDocument>): VaultDocument? {
        return docs.sortedWith(
            compareByDescending<VaultDocument> { it.majorVersion }
                .thenByDescending { it.minorVersion }
        ).firstOrNull()
    }

    /**
     * Keeps a relationship when both source versions are null, meaning it applies to any version,
     * or when both equal the current document's versions. Example: for current 2.1, a source of
     * 2.1 or null/null is kept and 2.0 is dropped.
     */
    fun filterSupportingDocs(supportingDocEntries: List<SupportingDocumentRelationship>, currentDocument: VaultDocument):
            List<SupportingDocumentRelationship> {
        val matchedSourceList = ArrayList<SupportingDocumentRelationship>()
        supportingDocEntries.forEach { doc ->

            if ((doc.sourceMajorVersion == null && doc.sourceMinorVersion == null) ||
                (doc.sourceMajorVersion == currentDocument.majorVersion && doc.sourceMinorVersion == currentDocument.minorVersion)) {
                matchedSourceList.add(doc)
            }
        }
        return matchedSourceList
    }
    /**
     * For each kept relationship: when both target versions are set, the entry with that id and
     * exact version is used; when both are null, the latest entry with that id is used; when only
     * one is set, nothing is added. Two relationships to the same document add it twice.
     */
    fun findSupportingDocuments(entries: Array<VaultDocument>, supportingDocEntries: List<SupportingDocumentRelationship>, currentDocument: VaultDocument): ArrayList<VaultDocument> {

        val matchedSourceList = filterSupportingDocs(supportingDocEntries, currentDocument)
        return matchedSourceList.flatMapTo(ArrayList()) { doc ->

            val findFromList = entries.find { entry ->
                doc.targetMajorVersion != null && doc.targetMinorVersion != null &&
                        entry.vaultDocumentId == doc.targetDocumentId &&
                        entry.majorVersion == doc.targetMajorVersion &&
                        entry.minorVersion == doc.targetMinorVersion}

            findFromList?.let { listOf(it) } ?: run {
                if (doc.targetMajorVersion == null &&
                    doc.targetMinorVersion == null) {
                    val matchDocs = entries.filter { it.vaultDocumentId == doc.targetDocumentId }
                    val latest = findLatestDocument(matchDocs)
                    latest?.let { listOf(it) } ?: emptyList<VaultDocument>()
                } else {
                    emptyList<VaultDocument>()
                }
            }
        }
    }

    /**
     * The map keys restrict the query through idField, and the same map feeds the
     * last-viewed ordering.
     */
    suspend fun queryFilteredDocuments(eid: Map<String, String>, categoryList: List<DocumentCategory>?, sortType: SortType?): DocumentsResult {

        // The id filter is the first query part, and any sort criterion is appended after it.
        val queryParts = mutableListOf<Any>(VaultQueryCriteria.inSet(CacheFieldDefinitions.idField.fieldName, eid.keys))

        buildSortQuery(sortType)?.let {
            queryParts.add(it)
        }
        // A query that VaultQuery.create cannot build is reported as CacheError(200000).
        val query = VaultQuery.create(queryParts.toTypedArray()) ?: return DocumentsResult(null, StationManagerError(CacheError(200000), "com.velmeria.stationmanager.cache"))
        val queryResult = queryCache(query)
        val result = filterAndSortDocuments(queryResult, categoryList, sortType, eid)

        return result
    }

    /**
     * The ids are matched against vaultDocumentIdField.
     */
    suspend fun fetchDocumentsByIds(ids: ArrayList<Int>): DocumentsResult {

        // No category filter or sort is applied, so entries come back in cache order;
        // buildDocumentList sorts them afterward.
        val query = VaultQuery.create(arrayOf(VaultQueryCriteria.inList(CacheFieldDefinitions.vaultDocumentIdField.fieldName, ids)))?: return DocumentsResult(null, StationManagerError(CacheError(200000), "com.velmeria.stationmanager.cache"))
        val queryResult = queryCache(query)
        val result = filterAndSortDocuments(queryResult, null, null, null)
        return result
    }

    /**
     * Returns whatever removeAllEntries reports, or AuthError(100005) when there is no JSON cache.
     */
    suspend fun clearCache(context: Context): VaultError? {

        val cache = this.jsonCache ?: return VaultError(AuthError(100005), ErrorCategory.ErrorContextHolder.domain())

        val removeResult = cache.removeAllEntries()
        return removeResult
    }

    /**
     * Searches only the cache fields that are not standard document fields. Categories are
     * applied, but last-viewed ordering is not, because no map is passed.
     */
    suspend fun queryDocuments(searchText: String, sortType: SortType?, categoryList: List<DocumentCategory>?): DocumentsResult {
        if (jsonCache == null) {
            return DocumentsResult(
                entries = null,
                error = StationManagerError(
                    errorType = CacheError(200004),
                    domain = "com.velmeria.stationmanager.cache"
                )
            )
        }

        val documentFieldNames = CacheFieldDefinitions.documentFields.map { it.fieldName }
        val customFields = jsonCache.fields
            .filterNot { field -> field.fieldName in documentFieldNames }

        // With no custom fields there is nothing to search, and the result has null entries and no
        // error.
        if (customFields.isEmpty()) return DocumentsResult(entries = null, error = null)

        val queryParts = mutableListOf<Any>()

        // For fields f1 and f2 the parts become: like(f1) AND isNot(f1, "null") OR like(f2) AND
        // isNot(f2, "null").
        customFields.forEach { field: VaultJSONField ->
            queryParts += VaultQueryCriteria.like(field.fieldName, searchText)
            queryParts += LogicalOperator.AND
            queryParts += VaultQueryCriteria.isNot(field.fieldName, "null")
            queryParts += LogicalOperator.OR
        }

        // Drops the trailing OR, so criteria and operators alternate.
        if (queryParts.isNotEmpty()) {
            queryParts.removeAt(queryParts.size - 1)
        }

        buildSortQuery(sortType)?.let {
            queryParts.add(it)
        }


        val query = VaultQuery.create(queryParts.toTypedArray())
        ?: return DocumentsResult(
                null,
                StationManagerError(
                    errorType = CacheError(200000),
                    domain = "com.velmeria.stationmanager.cache",
                    vaultError = null
                )
            )

        val queryResult = queryCache(query)
        val documents = filterAndSortDocuments(queryResult, categoryList, sortType, null)

        return documents

    }

    /**
     * No filter criteria are added; with a null or unlisted sort the query has no parts at all,
     * the same as the one getCacheStats builds.
     */
    suspend fun queryWithSort(
        sortType: SortType?,
        categories: List<DocumentCategory>? = null
    ): DocumentsResult {

        val queryParts = mutableListOf<Any>()

        buildSortQuery(sortType)?.let {
            queryParts.add(it)
        }

        val query = VaultQuery.create(queryParts.toTypedArray())
            ?: return DocumentsResult(
                null,
                StationManagerError(
                    errorType = CacheError(200000),
                    domain = "com.velmeria.stationmanager.cache",
                    vaultError = null
                )
            )

        val queryResult = queryCache(query)
        val documents = filterAndSortDocuments(queryResult, categories,sortType, null)

        return documents
    }

}
