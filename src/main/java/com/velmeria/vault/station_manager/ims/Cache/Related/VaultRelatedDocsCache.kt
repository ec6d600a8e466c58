/*
 * Keeps a local table of document relationships fetched from a Vault API and answers lookups from
 * it. syncRelatedDocuments empties the table, then doSynchRelatedDocuments repeatedly asks
 * nextSynchSubqueryEndpoint for a query holding as many pending source ids as fit the length
 * limit; that call also shrinks the pending list to the ids left out. Each response row is checked
 * and mapped to columns by jsonRelationshipToCols and inserted, and the loop recurses until no ids
 * are pending. queryRelatedDocuments later reads the stored rows back, filtered by source id and
 * relationship type. All methods share the companion's single table definition.
 */
package com.velmeria.vault.station_manager.ims.Cache.Related

import android.content.Context
import androidx.annotation.Keep
import app.vault.client.VaultApi
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.ims.Cache.CacheOperationResult
import com.velmeria.vault.station_manager.ims.Cache.CacheTable
import com.velmeria.vault.station_manager.ims.Cache.CacheTableColumn
import com.velmeria.vault.station_manager.ims.Cache.JSON.FieldType
import com.velmeria.vault.station_manager.ims.Cache.VaultCache
import com.velmeria.vault.station_manager.ims.Cache.VaultQuery
import com.velmeria.vault.station_manager.ims.Cache.VaultQueryCriteria
import com.velmeria.vault.station_manager.ims.Cache.cursorToMap
import org.json.JSONObject
import operators.LogicalOperator
import relations.RelatedDocumentRecord
import relations.RelatedDocumentsResult
import relations.RelationshipType

/**
 * The longest query endpoint sent in one request; longer id lists are split over several requests.
 */
private val VaultApi.maxQueryLength: Int
    get() = 8000

/**
 * Instances come from getInstance, which opens the cache under a fixed cache name through
 * VaultCache.openCache; the constructor is internal.
 */
@Keep
class VaultRelatedDocsCache internal constructor(
    name: String,
    vault: Vault,
    context: Context
): VaultCache(name, vault, context)
{
    companion object {
        /**
         * Pairs each local column with the JSON field it is filled from, so jsonRelationshipToCols
         * depends on every entry here having a matching field in the query response.
         */
        private enum class ColumnName (val columnName: String, val jsonName: String)
        {
            Id("stationDocumentId","id"),
            SourceDocumentId("SourceDocumentId","source_doc_id__v"),
            SourceMajorVersion("SourceMajorVersion","source_major_version__v"),
            SourceMinorVersion("SourceMinorVersion","source_minor_version__v"),
            TargetDocumentId("TargetDocumentId","target_doc_id__v"),
            TargetMajorVersion("TargetMajorVersion","target_major_version__v"),
            TargetMinorVersion("TargetMinorVersion","target_minor_version__v"),
            RelationshipType("RelationshipType","relationship_type__v")
            ;
        }

        /**
         * Version columns are the only nullable ones; the relationship id is the text primary key.
         */
        private val columns: List<CacheTableColumn> = listOf(
            CacheTableColumn(ColumnName.Id.columnName, FieldType.TEXT, listOf("PRIMARY KEY","NOT NULL").toTypedArray()),
            CacheTableColumn(ColumnName.SourceDocumentId.columnName, FieldType.INTEGER, listOf("NOT NULL").toTypedArray()),
            CacheTableColumn(ColumnName.SourceMajorVersion.columnName, FieldType.INTEGER, null),
            CacheTableColumn(ColumnName.SourceMinorVersion.columnName, FieldType.INTEGER, null),
            CacheTableColumn(ColumnName.TargetDocumentId.columnName, FieldType.INTEGER, listOf("NOT NULL").toTypedArray()),
            CacheTableColumn(ColumnName.TargetMajorVersion.columnName, FieldType.INTEGER, null),
            CacheTableColumn(ColumnName.TargetMinorVersion.columnName, FieldType.INTEGER, null),
            CacheTableColumn(ColumnName.RelationshipType.columnName, FieldType.TEXT, listOf("NOT NULL").toTypedArray())
        )
        internal val table: CacheTable = CacheTable("RelatedDocument_v2", columns)
        fun getInstance(vault: Vault, context: Context) = VaultCache.openCache(VaultRelatedDocsCache::class,
            "VaultRelatedDocsCache19R2", vault, context)
    }

    // Fetches the relationships for the pending ids in chunks that fit the API's query length,
    // storing each chunk before moving on to the ids that are still pending.
    private suspend fun doSynchRelatedDocuments(
        pendingDocIds: MutableList<Int>,
        relationshipTypes: List<RelationshipType>,
        vaultAPI: VaultApi,
        vault: Vault
    ): CacheOperationResult?
    {
        // This call mutates pendingDocIds: afterwards it holds only the ids that did not fit into
        // queryRequest.
        val queryRequest = nextSynchSubqueryEndpoint(pendingDocIds, relationshipTypes, vaultAPI.maxQueryLength)
        val queryResoponse = vaultAPI.queryAllPages(queryRequest, null, vault, "data")
        // Rows stored by earlier chunks stay in the table when a later chunk fails.
        if (queryResoponse.error != null || queryResoponse.json == null)
            return CacheOperationResult(queryResoponse.error)
        else if (queryResoponse.json.length() > 0)
        {
            val updateResult = openDatabase { db ->
                for (i in 0 until queryResoponse.json.length())
                {
                    val item = queryResoponse.json.get(i)
                    // Entries that are not JSON objects are skipped without error.
                    if (item is JSONObject)
                    {
                        val cols = jsonRelationshipToCols(item)
                        table.insert(cols, db)
                    }
                }
            }
            // An insert failure stops the sync, leaving any still-pending ids unfetched.
            if (updateResult.error != null)
            {
                println("ERROR Updated RelatedDocument table with error:" + updateResult.error)
                return CacheOperationResult(updateResult.error)
            }
        }
        // Each recursion handles the next chunk, so the depth grows with the number of chunks the
        // id list needs.
        if (pendingDocIds.size > 0)
            return doSynchRelatedDocuments(pendingDocIds, relationshipTypes, vaultAPI, vault)
        else
            return CacheOperationResult(null)
    }

    private fun synchQueryEndpoint(docIds: List<Int>,
                                   relationshipTypes: List<RelationshipType>
    ): String {
        // joinToString separates with ", ", so ids 12 and 15 become "12, 15"; relationship types
        // are quoted apiName values joined the same way.
        val docIdsSet = docIds.joinToString()
        val relationshipsSet = relationshipTypes.map{
            "'" + it.apiName + "'"
        }.joinToString()
        // The length compared against maxLength in nextSynchSubqueryEndpoint is the length of this
        // string as built here.
        return "query?q=" +
                "SELECT id," +
                "source_doc_id__v," +
                "source_major_version__v," +
                "source_minor_version__v," +
                "target_doc_id__v," +
                "target_major_version__v," +
                "target_minor_version__v," +
                "relationship_type__v " +
                "FROM relationships " +
                "WHERE source_doc_id__v " +
                "CONTAINS ($docIdsSet) " +
                "AND relationship_type__v " +
                "CONTAINS ($relationshipsSet)"
    }

    // Shrinks docIds until the query fits maxLength; the ids left out remain in docIds for the next call.
    private fun nextSynchSubqueryEndpoint(docIds: MutableList<Int>,
                                          relationshipTypes: List<RelationshipType>,
                                          maxLength: Int): String
    {
        // Collects the ids moved out of this request, in their original order, so they can become
        // the next pending list.
        val excludedItems = mutableListOf<Int>()
        var queryEndpoint = synchQueryEndpoint(docIds, relationshipTypes)
        // Example with eight ids too long for the limit: ids 4 to 7 move to excludedItems, leaving
        // 0 to 3; if still too long, ids 2 and 3 are inserted at the front, giving excludedItems
        // 2, 3, 4, 5, 6, 7.
        while (queryEndpoint.length > maxLength)
        {
            //move the second half of the ids to the next call
            val remainder = docIds.subList(docIds.size / 2, docIds.size)
            if (remainder.size == 0)
            {
                //this indicates that there is one unit that will alone cause the api request length to be too long
                //give up! the next call will be too long
                excludedItems.removeAll(excludedItems)
                break
            }

            excludedItems.addAll(0,remainder)
            docIds.removeAll(remainder)
            queryEndpoint = synchQueryEndpoint(docIds, relationshipTypes)
        }
        // The caller's list now holds exactly the ids left for the next request.
        docIds.clear()
        docIds.addAll(excludedItems)
        return queryEndpoint
    }

    /**
     * Throws if any expected field is absent, before building the map; a JSON null still passes
     * has() and is stored as org.json's NULL value.
     */
    internal fun jsonRelationshipToCols(json: JSONObject): Map<String, Any> {
        for (expectedProperty in ColumnName.entries)
            if (!json.has(expectedProperty.jsonName))
                throw Exception("ERROR Unexpected relationship format in response " +
                        "from relationships VQL query:" + expectedProperty)

        // Keys are the local column names, ready for table.insert.
        return ColumnName.entries.associate{ it.columnName to json.get(it.jsonName) }
    }

    /**
     * Reads only the local table and makes no API call, so results reflect the last sync.
     */
    suspend fun queryRelatedDocuments(
        sourceDocIds: List<Int>,
        relationshipTypes: List<RelationshipType> = listOf(
            RelationshipType.SupportingDocuments,
            RelationshipType.SupportingDocumentsCustom)
    ): RelatedDocumentsResult {

        val records: MutableList<RelatedDocumentRecord> = mutableListOf();

        val sourceCriteria =
            VaultQueryCriteria.inSet(
                ColumnName.SourceDocumentId.columnName,
                sourceDocIds.toSet()
            )

        val relCriteria =
            VaultQueryCriteria.inSet(
                ColumnName.RelationshipType.columnName,
                relationshipTypes.map{ it.apiName }.toSet()
            )

        // A null query means the criteria could not be combined, which is reported by throwing
        // rather than through the result.
        val localQuery = VaultQuery.create(arrayOf(sourceCriteria, LogicalOperator.AND, relCriteria)) ?:
            throw Exception("ERROR Unexpected error creating VaultLocalQuery for sourceDocIds:" + sourceDocIds)

        val result = openDatabase { db ->
            if (table.tableExists(db))
            {
                val queryResult = table.query(localQuery, db)
                while (queryResult.moveToNext())
                    // Each row becomes a record tied to this cache's vault.
                    records.add(RelatedDocumentRecord(queryResult.cursorToMap(), vault))
                queryResult.close()
            }
        }

        // No matching rows yield a null array rather than an empty one.
        return RelatedDocumentsResult(
            if (records.isEmpty()) null else records.toTypedArray(),
            result.error)
    }

    suspend fun removeAllRecords(): CacheOperationResult?
    {
        // The table is created before truncating so truncate has a table to act on even on first
        // use.
        val result = openDatabase { db ->
            table.createTable(db)
            table.truncate(db)
        }

        // Success returns null here, unlike syncRelatedDocuments, which returns a result with a
        // null error.
        if (result.error != null)
        {
            println("ERROR SQL error removing related documents:" + result.error)
            return result
        }
        else return null
    }

    suspend fun syncRelatedDocuments(
        sourceDocIds: List<Int>,
        relationshipTypes: List<RelationshipType>,
        vaultAPI: VaultApi,
        vault: Vault
    ): CacheOperationResult?
    {
        // An empty id list returns success without clearing the table, so previously stored rows
        // remain.
        if (sourceDocIds.size == 0) return CacheOperationResult(null)

        // Every stored relationship is removed, not just those for sourceDocIds, so after a sync
        // the table holds only the requested ids.
        val removeResult = openDatabase { db ->
            table.createTable(db)
            table.truncate(db)
        }

        if (removeResult.error != null)
        {
            println("ERROR SQL error removing related documents:" + removeResult.error)
            return removeResult
        }

        // A copy is passed because the chunking consumes the list it is given, leaving the
        // caller's list untouched.
        return doSynchRelatedDocuments(
            sourceDocIds.toMutableList(),
            relationshipTypes,
            vaultAPI, vault)
    }

}
