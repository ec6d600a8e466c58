/*
 * Keeps document relationships from a vault in a local table and reads them back. A sync empties
 * the table, then sends relationship queries in batches of source document IDs, each batch cut
 * down until its query fits a length limit. Each JSON object returned is mapped to column values
 * and inserted, and the sync repeats until no IDs are left. Reads filter the table by source IDs
 * and relationship type names and wrap each row as a RelatedDocument. Both paths use the one table
 * definition held in the companion, and instances come from create.
 */
package com.velmeria.vault.station_manager.sdk.Cache.Related

import android.content.Context
import androidx.annotation.Keep
import com.velmeria.vault.station_manager.network.api.DownloadRequest
import com.velmeria.vault.station_manager.sdk.Auth.VEVVault
import com.velmeria.vault.station_manager.sdk.Cache.CacheColumn
import com.velmeria.vault.station_manager.sdk.Cache.CacheOperationResult
import com.velmeria.vault.station_manager.sdk.Cache.CacheQuery
import com.velmeria.vault.station_manager.sdk.Cache.CacheTable
import com.velmeria.vault.station_manager.sdk.Cache.Condition
import com.velmeria.vault.station_manager.sdk.Cache.CursorMapper
import com.velmeria.vault.station_manager.sdk.Cache.Query.Operator.LogicalOperator
import com.velmeria.vault.station_manager.sdk.Cache.VaultCache
import com.velmeria.vault.station_manager.sdk.Cache.JSON.ColumnType
import org.json.JSONObject

@Keep
class VaultRelatedDocsCache internal constructor(name: String, vault: VEVVault, context: Context) : VaultCache(name, vault, context) {

    companion object {

        /**
         * Id is a TEXT primary key that takes the response's "id" field, while document IDs and
         * versions are stored as INTEGER.
         */
        private val columns = listOf(
            CacheColumn(Column.Id.columnName, ColumnType.TEXT, arrayOf("PRIMARY KEY", "NOT NULL")),
            CacheColumn(Column.SourceDocumentId.columnName, ColumnType.INTEGER, arrayOf("NOT NULL")),
            CacheColumn(Column.SourceMajorVersion.columnName, ColumnType.INTEGER, null),
            CacheColumn(Column.SourceMinorVersion.columnName, ColumnType.INTEGER, null),
            CacheColumn(Column.TargetDocumentId.columnName, ColumnType.INTEGER, arrayOf("NOT NULL")),
            CacheColumn(Column.TargetMajorVersion.columnName, ColumnType.INTEGER, null),
            CacheColumn(Column.TargetMinorVersion.columnName, ColumnType.INTEGER, null),
            CacheColumn(Column.RelationshipType.columnName, ColumnType.TEXT, arrayOf("NOT NULL"))
        )

        internal val table: CacheTable

        init {
            table = CacheTable("RelatedDocument_v2", columns)
        }

        /**
         * Each entry pairs a local column name with its field name in the query response, and
         * jsonRelationshipToCols requires every jsonFieldName to be present, so a new entry must
         * also be added to the SELECT list in synchQueryEndpoint.
         */
        private enum class Column(val columnName: String, val jsonFieldName: String) {
            Id("stationDocumentId", "id"),
            SourceDocumentId("SourceDocumentId", "source_doc_id__v"),
            SourceMajorVersion("SourceMajorVersion", "source_major_version__v"),
            SourceMinorVersion("SourceMinorVersion", "source_minor_version__v"),
            TargetDocumentId("TargetDocumentId", "target_doc_id__v"),
            TargetMajorVersion("TargetMajorVersion", "target_major_version__v"),
            TargetMinorVersion("TargetMinorVersion", "target_minor_version__v"),
            RelationshipType("RelationshipType", "relationship_type__v")
        }

        fun create(vault: VEVVault, context: Context): VaultRelatedDocsCache {
            // The cast assumes getInstance returns an instance of the requested class for this
            // name.
            return VaultCache.getInstance(VaultRelatedDocsCache::class, "VaultRelatedDocsCache19R2", vault, context) as VaultRelatedDocsCache
        }

    }

    // region Relationship JSON reading

    private fun jsonRelationshipToCols(json:JSONObject) : Map<String, Any?> {
        //check that json matches what we're expecting for schema
        for (column in Column.values()) {
            // Every field is checked before any value is copied, so a malformed object throws
            // before a partial map is built, from inside the insert loop of
            // doSynchRelatedDocuments.
            if (!json.has(column.jsonFieldName)){
                throw Exception("ERROR Unexpected relationship format in response from relationships VQL query:" + column)
            }
        }
        val relMap = mutableMapOf<String, Any?>()
        for (column in Column.values()) {
            // org.json returns JSONObject.NULL rather than Kotlin null for a JSON null, and values
            // are stored as they are, without conversion.
            val colValue = json.get(column.jsonFieldName)
            relMap.put(column.columnName, colValue)
        }
        return relMap.toMap()
    }

    // endregion

    // region Retrieve Methods

    suspend fun queryRelatedDocuments(docIds: List<Int>,
                                      relationshipTypes: List<RelatedDocType> = listOf(RelatedDocType.SupportingDocuments, RelatedDocType.SupportingDocumentsCustom)) : RelatedDocsResult {

        val docResults = mutableListOf<RelatedDocument>()

        // A row matches when its source ID is one of docIds and its relationship type name is one
        // of the requested types.
        val conditions = arrayOf(
            Condition.contains(Column.SourceDocumentId.columnName, docIds.toList()),
            LogicalOperator.AND,
            Condition.contains(Column.RelationshipType.columnName, relationshipTypes.map { it.typeName }.toList())
        )

        val query = CacheQuery.create(conditions) ?: throw Exception("ERROR Unexpected error creating VaultLocalQuery for sourceDocIds:" + docIds)

        // If the table does not exist yet, no rows are read and the result has no documents; rows
        // are collected into docResults inside the lambda.
        val queryResult = openDatabase { db ->
            if (table.tableExists(db)) {
                val queryResult = table.query(query, db)
                while (queryResult.moveToNext()) {
                    val rowMap = CursorMapper.toMap(queryResult)
                    val doc = RelatedDocument(rowMap, vault)
                    docResults.add(doc)
                }
                queryResult.close()
            }
        }
        // An empty result is returned as null rather than as an empty array.
        val resultArray = if (docResults.isEmpty()) null else docResults.toTypedArray()

        return RelatedDocsResult(resultArray, queryResult.error)
    }

    // endregion

    // region Synchronize

    private fun nextSynchSubqueryEndpoint(
        docIds: MutableList<Int>,
        relationshipTypes: List<RelatedDocType>,
        maxQueryLength: Int
    ): String {
        // The endpoint is shortened by moving the back half of docIds to the front of
        // itemsSkipped, so order is kept. For example, with IDs [1..8] and two halvings, docIds
        // becomes [1,2] and itemsSkipped [3,4,5,6,7,8].
        val nextEndpoint: String
        var itemsSkipped = mutableListOf<Int>()
        var newEndpoint = synchQueryEndpoint(docIds, relationshipTypes)
        // maxQueryLength is the limit on the whole endpoint string, including the fixed SELECT
        // text, not on the number of IDs.
        while (newEndpoint.length > maxQueryLength) {
            val halfWayIndex = docIds.size / 2
            val newItemsSkipped = docIds.subList(halfWayIndex, docIds.size)
            // An empty back half ends the loop and clears the skipped list, so the endpoint is
            // used even though it is too long.
            if (newItemsSkipped.size == 0) {
                itemsSkipped.removeAll(itemsSkipped)
                break
            }
            itemsSkipped.addAll(0, newItemsSkipped)
            docIds.removeAll(newItemsSkipped)
            assert(docIds.size > 0)
            newEndpoint = synchQueryEndpoint(docIds, relationshipTypes)
        }
        nextEndpoint = newEndpoint

        //done setting up query for next synch request
        docIds.clear()
        docIds.addAll(itemsSkipped)

        return nextEndpoint
    }

    private fun synchQueryEndpoint(
        docIds: List<Int>,
        relationshipTypes: List<RelatedDocType>
    ): String {
        // IDs are joined with ", " and type names are quoted in single quotes, so IDs 12 and 34
        // give "source_doc_id__v CONTAINS (12, 34)".
        val docMajorVersionStr = docIds.joinToString()
        val relationshipTypeStrs = relationshipTypes.map { "'${it.typeName}'" }

        // The SELECT list must name every jsonFieldName in Column, or parsing the response throws.
        val query = "query?q=SELECT id,source_doc_id__v,source_major_version__v,source_minor_version__v,target_doc_id__v,target_major_version__v,target_minor_version__v,relationship_type__v" +
                " FROM relationships WHERE source_doc_id__v CONTAINS ($docMajorVersionStr) AND relationship_type__v CONTAINS (${relationshipTypeStrs.joinToString()})"
        return query
    }

    /**
     * Read data to cache, synchronously query the vault for data.
     */
    private suspend fun doSynchRelatedDocuments(docIds: MutableList<Int>,
                                                relationshipTypes: List<RelatedDocType>,
                                                downloadRequest: DownloadRequest,
                                                vault: VEVVault): CacheOperationResult {
        assert(docIds.size > 0)
        // This call also shrinks docIds to the IDs still left for later batches.
        val nextEndpoint = nextSynchSubqueryEndpoint(docIds, relationshipTypes, downloadRequest.pages)
        val downloadResult = downloadRequest.query(nextEndpoint, null, vault)
        val downloadError = downloadResult.error
        val downloadData = downloadResult.data

        // A failed download ends the whole sync, and batches already inserted stay in the table.
        if (downloadError != null || downloadData == null ){
            return CacheOperationResult(downloadError)
        }

        //start cache operations
        if (downloadData.length() > 0) {
            //should be an array of relationship objects, insert them all into db
            //insert all the objects in the array
            val connectionResult = openDatabase { db ->
                val responseArray = downloadData
                for (index in 0 until responseArray.length()) {
                    // Array entries that are not JSON objects are skipped without error.
                    if (responseArray.get(index) is JSONObject) {
                        val obj = responseArray.get(index) as JSONObject
                        val colVals = jsonRelationshipToCols(obj);
                        table.insert(colVals, db = db);
                    }
                }
            }

            // An insert failure stops the sync before any remaining batches are requested.
            if (connectionResult.error != null) {
                //error inserting
                println("ERROR Updated RelatedDocument table with error:"+ connectionResult.error)
                return CacheOperationResult(connectionResult.error)
            }
        }

        // Each remaining batch adds one recursive call, so the call depth grows with the number of
        // batches.
        if (docIds.size > 0) {
            return doSynchRelatedDocuments(docIds, relationshipTypes, downloadRequest, vault)
        } else {
            return CacheOperationResult(null)
        }
    }

    suspend fun syncRelatedDocuments(docIds: MutableList<Int>,
                                     relationshipTypes: List<RelatedDocType>,
                                     downloadRequest: DownloadRequest,
                                     vault: VEVVault): CacheOperationResult {
        // An empty ID list returns success without touching the table.
        if (docIds.size == 0) {
            return CacheOperationResult(null)
        }

        // The table is dropped and recreated before any download, so a failed sync leaves it empty
        // or only partly filled.
        val dropResult = openDatabase { db ->
                table.drop(db)
                table.create(db)
                return@openDatabase
        }
        if (dropResult.error != null) {
            println("ERROR SQL error removing related documents:" + dropResult.error)
            return dropResult
        }

        // A copy is passed because the batching empties the list it is given, which leaves the
        // caller's list unchanged.
        return doSynchRelatedDocuments(docIds.toList().toMutableList(), relationshipTypes, downloadRequest, vault)
    }

    // endregion

}
