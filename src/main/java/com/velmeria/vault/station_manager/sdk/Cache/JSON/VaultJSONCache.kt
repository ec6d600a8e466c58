/*
 * Stores JSON objects in an encrypted SQLite table whose columns come from the configured field
 * list. It also reads them back. Each public operation runs inside openDatabase and first calls
 * setupTable, so the table's columns follow the current fields before any insert, query or delete.
 * Caching turns a JSONArray into JsonEntry records, requires every record to have an id, and
 * writes each record's non-null field values. Queries rebuild entries from the matching column
 * values plus the stored "__json" text, and every operation hands back the error from
 * openDatabase's result.
 */
package com.velmeria.vault.station_manager.sdk.Cache.JSON

import android.content.Context
import androidx.annotation.Keep
import com.velmeria.vault.station_manager.sdk.Auth.VEVVault
import com.velmeria.vault.station_manager.sdk.Cache.CacheQuery
import com.velmeria.vault.station_manager.sdk.Cache.CacheTable
import com.velmeria.vault.station_manager.sdk.Cache.VaultCache
import com.velmeria.vault.station_manager.sdk.Error.VaultError
import net.sqlcipher.database.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject

@Keep
class VaultJSONCache(
        _name: String,
        _vault: VEVVault,
        _context: Context,
        _fields: Array<VaultJSONField>) : VaultCache(_name, _vault, _context) {
    companion object {
        fun create(name: String, vault: VEVVault, context: Context, fields: Array<VaultJSONField>): VaultJSONCache {
            // The field array is resolved and passed to VaultCache.create after name, vault and
            // context, which matches the position onOpen reads from args.
            return VaultCache.create(VaultJSONCache::class, name, vault, context, ColumnMapper.resolve(fields))
        }
    }

    var fields = _fields
    /**
     * Starts with no columns; setupTable adds them from fields whenever the database is opened.
     */
    private var jsonTable: CacheTable = CacheTable(_name, ArrayList())

    private fun setupTable(db: SQLiteDatabase) {
        val columns = ColumnMapper.resolve(fields)
        for (column in ColumnMapper.columns(columns)) {
            jsonTable.addColumn(column, db)
        }
    }

    suspend fun cache(json: JSONObject, vault: VEVVault): JsonCacheResult {
        return cache(JSONArray().put(json), vault)
    }

    /**
     * Only non-null values become keys, so a field absent from the JSON is left out of the insert
     * rather than written as null: with fields id and name and values id=7, name=null, the map is
     * {id=7}.
     */
    internal fun createEntriesMap(entry: JsonEntry): Map<String, Any?> {
        val result = LinkedHashMap<String, Any?>()
        entry.fieldValues().forEach { fieldValue ->
            if(fieldValue.value != null) {
                result[fieldValue.field.fieldName] = fieldValue.value
            }
        }
        return result.toMap()
    }

    internal fun insertEntries(entries: Array<JsonEntry>, db: SQLiteDatabase) {
        entries.forEach { record ->
            val entriesMap: Map<String, Any?> = createEntriesMap(record)
            // Every record is inserted separately through the same open database handle.
            jsonTable.insert(entriesMap, db)
        }
    }

    // The fields are passed as the fourth open argument
    override fun onOpen(vararg args: Any?) {
        fields = args[3] as Array<VaultJSONField>
    }

    @Synchronized
    suspend fun query(query: CacheQuery) : JsonCacheResult {
        val entries = arrayListOf<JsonEntry>()
        val result = this.openDatabase { db ->
            this.setupTable(db)
            val cursor = this.jsonTable.query(query, db)
            while (cursor.moveToNext()) {
                val entryFields = arrayListOf<FieldValue>()
                fields.forEach { field ->
                    val index = cursor.getColumnIndex(field.fieldName)
                    if(index != -1) {
                        val userValue = cursor.getString(index)
                        entryFields.add(FieldValue(field, userValue))
                    }
                }
                val jsonIndex = cursor.getColumnIndex("__json")
                val jsonValue = cursor.getString(jsonIndex)
                // Rows whose "__json" column is null produce no entry at all.
                if(jsonValue != null) {
                    val json = JSONObject(jsonValue)
                    entries.add(JsonEntry(entryFields.toTypedArray(), this@VaultJSONCache.vault, json))
                }
            }
            cursor.close()
        }
        // Entries gathered before any failure are returned together with the error.
        return JsonCacheResult(entries.toTypedArray(), result.error)
    }

    suspend fun removeAllEntries() : VaultError? {
        val result = this.openDatabase { db ->
            this.setupTable(db)
            this.jsonTable.deleteAll(db)
        }
        return result.error
    }

    suspend fun removeEntries(_entries: Array<JsonEntry>) : VaultError? {
        val result = this.openDatabase { db ->
            this.setupTable(db)
            // Entries with no "id" value are skipped rather than matched, so only the remaining
            // ids are deleted.
            val ids = _entries.mapNotNull { it["id"] }.toTypedArray()
            this.jsonTable.deleteWhereIn("id", ids, db)
        }
        return result.error
    }

    suspend fun cache(entries: JSONArray, vault: VEVVault): JsonCacheResult {
        val records = JsonEntryFactory.create(entries, fields, vault)

        val result = this.openDatabase { db ->
            this.setupTable(db)
            // The check runs inside the database block after setupTable, and throwing here stops
            // the whole batch before any record is inserted.
            if(!JsonEntryFactory.isValid(records)) {
                throw IllegalArgumentException("All entries being cached must contain an id")
            }
            this.insertEntries(records, db)
        }

        // On error no records are reported, even if some inserts had already run.
        result.error?.let {
            return JsonCacheResult(arrayOf(), result.error)
        }

        return JsonCacheResult(records, null)
    }
}
