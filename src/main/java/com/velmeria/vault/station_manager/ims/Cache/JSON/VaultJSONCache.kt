package com.velmeria.vault.station_manager.ims.Cache.JSON

import android.content.Context
import androidx.annotation.Keep
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.ims.Cache.CacheTable
import com.velmeria.vault.station_manager.ims.Cache.VaultCache
import com.velmeria.vault.station_manager.ims.Cache.VaultQuery
import com.velmeria.vault.station_manager.ims.Cache.VaultQueryCriteria
import app.response.VaultError
import entries.CacheEntry
import entries.CacheRecordPage
import entries.EntryField
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.zetetic.database.sqlcipher.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject

@Keep
class VaultJSONCache(
    name: String,
    vault: Vault,
    context: Context,
    fields: Array<VaultJSONField>
) : VaultCache(name, vault, context) {
    var fields: Array<VaultJSONField> = fields       // fields that exist on JSON response, can be passed in to cache specific fields of the JSON
    val jsonTable =
        CacheTable(name, mutableListOf()) // cached JSON will be in a format that is stored as a CacheEntry (basic JSONObject for cached data)
    private val mutex = Mutex()

    companion object {
        internal fun create(
            name: String,
            vault: Vault,
            context: Context,
            fields: Array<VaultJSONField>
        ): VaultJSONCache? {
            // The field array passed here, with "id" added, is the one onOpen later reads back as
            // its fourth argument.
            return VaultCache.openCache(VaultJSONCache::class, name, vault, context, FieldSchemas.withIdField(fields))
        }
    }


    suspend fun cache(json: JSONObject, vault: Vault): CacheRecordPage {
        // Creates a JSONArray with one JSON object passed into cache() as parameter
        val jsonResponses = JSONArray().put(json)
        return cache(jsonResponses, vault)
    }

    suspend fun cache(json: JSONArray, vault: Vault): CacheRecordPage {
        // Parsing runs before the database is opened, so a malformed array throws without touching
        // the table.
        val entries = JsonEntryParser.parseResponses(json, fields, vault)

        // setupTable runs on every operation, so columns added to the field list are created
        // before the first insert or query that needs them.
        val result = openDatabase { db ->
            setupTable(db)

            // Only the first entry is checked, and an empty array fails the check, so caching an
            // empty array always throws.
            if (!JsonEntryParser.containsId(entries)) {
                throw IllegalArgumentException("All entries being cached must contain an id")
            }
            insertEntries(entries, db)
        }

        // On error no entries are returned, even if some rows were inserted before the failure.
        if (result.error != null) {
            return CacheRecordPage(emptyArray(), result.error)
        } else {
            return CacheRecordPage(entries, null)
        }
    }


    // configure VaultJSONCache to match CacheEntry structure, will create if not already built
    private fun setupTable(db: SQLiteDatabase) {
        // add columns to jsonTable to match VaultJSONField schema
        val columnList = FieldSchemas.columnDefinitions(fields = FieldSchemas.withIdField(fields))
        for (column in columnList) {
            jsonTable.addColumn(column, db)
        }
    }


    // Maps CacheEntry fields to Map<String, Any?> where fieldname is key and fieldvalue is value
    internal fun createEntriesMap(entry: CacheEntry): Map<String, Any?> {
        val entryFields = mutableMapOf<String, Any?>()

        // add entry fields to map
        for (entryField in entry.fields) {
            // Null values are left out, so that column is not given in the insert.
            if (entryField.value != null) {
                entryFields[entryField.field.fieldName] = entryField.value
            }
        }
        return entryFields.toMap()
    }

    // Inserts CacheEntry into the cache table
    internal fun insertEntries(entries: Array<CacheEntry>, db: SQLiteDatabase) {
        for (entry in entries) {
            val entryFields = createEntriesMap(entry)
            jsonTable.insert(entryFields, db)
        }
    }

    override fun onOpen(vararg args: Any) {
        // Index 3 must hold the field array, matching the order of arguments given to openCache.
        this.fields = args[3] as Array<VaultJSONField>
    }


    // Fetches entires from cache
    suspend fun query(query: VaultQuery): CacheRecordPage {
        // Queries run one at a time under the mutex.
        mutex.withLock {
            val returnedEntries = mutableListOf<CacheEntry>()

            val result = openDatabase { db ->
                setupTable(db)

                val cursor = jsonTable.query(query, db)
                while (cursor.moveToNext()) {
                    val cacheEntryFields = mutableListOf<EntryField>()

                    for (field in fields) {
                        val fieldIndex = cursor.getColumnIndex(field.fieldName)
                        // Fields with no matching column in the result are skipped, not added as
                        // null.
                        if (fieldIndex != -1) {
                            val fieldValue = cursor.getString(fieldIndex)
                            cacheEntryFields.add(EntryField(field, fieldValue))
                        }
                    }

                    // extract JSON in order to generate CacheEntry
                    val jsonIndex = cursor.getColumnIndex("__json")
                    var jsonObj = cursor.getString(jsonIndex)?.let { JSONObject(it) }

                    // No JSON stored for this row
                    if (jsonObj == null) {
                        // Rows with no stored JSON are dropped from the result entirely.
                        continue
                    }

                    val entry = CacheEntry(cacheEntryFields.toTypedArray(), vault, jsonObj)
                    returnedEntries.add(entry)
                }
                cursor.close()
            }

            // Entries read before an error are still returned alongside that error.
            return CacheRecordPage(returnedEntries.toTypedArray(), result.error)
        }
    }

    // Removes all entries from the JSON table
    suspend fun removeAllEntries(): VaultError? {
        val result = openDatabase { db ->
            setupTable(db)

            jsonTable.resetTable(db)
        }
        return result.error
    }

    // Removes specific entries from cache
    suspend fun removeEntries(entries: Array<CacheEntry>): VaultError? {
        // collect the ids of the entries to remove
        val result = openDatabase { db ->
            setupTable(db)

            val entryIds = mutableListOf<Any>()
            for (entry in entries) {
                val entryId = entry.getFieldValue("id")
                // Entries without an id are skipped rather than failing the whole removal.
                if (entryId != null) {
                    entryIds.add(entryId)
                }
            }
            VaultQuery.create(arrayOf(VaultQueryCriteria.inList("id", entryIds)))?.let { jsonTable.delete(it, db) }
        }

        return result.error
    }
}
