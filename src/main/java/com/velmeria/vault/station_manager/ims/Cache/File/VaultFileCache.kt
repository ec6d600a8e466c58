/*
 * Caches downloaded document renditions as files on disk, with one database row per rendition that
 * records the file's absolute path and MIME type. fetchFile first looks up a row by the metadata's
 * primary key values and returns that entry if found. Only on a miss does it download to a fresh
 * random file name and then insert or replace the row through addOrUpdateRecord. query and
 * queryDocumentRenditions build entries from rows through the table-to-constructor map, while
 * removeEntries and removeAllEntries delete rows and their files together.
 * generateFileLocationForDownload reads the lateinit fileStoreDir, so onDatabaseInitialization
 * must have run before any download.
 */
package com.velmeria.vault.station_manager.ims.Cache.File

import android.content.Context
import androidx.annotation.Keep
import app.vault.client.VaultApi
import com.velmeria.vault.android.ims.core.error.VaultCacheError
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.helpers.StationHelpers
import com.velmeria.vault.station_manager.ims.Cache.CacheOperationResult
import com.velmeria.vault.station_manager.ims.Cache.CacheTable
import com.velmeria.vault.station_manager.ims.Cache.CacheTableColumn
import com.velmeria.vault.station_manager.ims.Cache.JSON.FieldType
import com.velmeria.vault.station_manager.ims.Cache.VaultCache
import com.velmeria.vault.station_manager.ims.Cache.VaultQuery
import com.velmeria.vault.station_manager.ims.Cache.cursorToMap
import app.response.ErrorCategory.ErrorContextHolder
import app.response.VaultError
import galnotro.GalnoTro
import java.io.File
import java.util.UUID

@Keep
class VaultFileCache(name: String, vault: Vault, context: Context) : VaultCache(name, vault, context) {

    companion object {
        /**
         * Returns whatever openCache yields for this class under the name VaultFileCache,
         * including null, unchanged.
         */
        fun create(vault: Vault, context: Context) : VaultFileCache?
        = VaultCache.openCache(VaultFileCache::class, "VaultFileCache", vault, context)

        /**
         * Appended to the rendition columns, so every row carries its cached file's path and MIME
         * type; addOrUpdateRecord fills both, not the metadata.
         */
        private val fileColumns = listOf(CacheTableColumn("FileName", FieldType.TEXT, "NOT NULL"),
            CacheTableColumn("MIMEType", FieldType.TEXT, "NOT NULL")
        )

        /**
         * StationDocumentID is the primary key, so metadata with the same ID maps to the same row
         * in findByPrimaryKey and insert.
         */
        private val docRenditionColumns = listOf(CacheTableColumn("StationDocumentID", FieldType.TEXT, "PRIMARY KEY",
            "NOT NULL"
        ),
            CacheTableColumn("VaultDocumentVersionModifiedByDate",
                FieldType.TEXT, "NOT NULL"),
            CacheTableColumn("StationDocumentVersionModifiedByDate",
                FieldType.TEXT, "NOT NULL"),
            CacheTableColumn("RenditionType", FieldType.TEXT, "NOT NULL"),
            CacheTableColumn("DocumentID", FieldType.INTEGER, "NOT NULL"),
            CacheTableColumn("MajorVersion", FieldType.INTEGER, "NOT NULL"),
            CacheTableColumn("MinorVersion", FieldType.INTEGER, "NOT NULL"),
        )

        internal val docRenditionTable = CacheTable("DocumentRendition",
            docRenditionColumns + fileColumns
            )

        /**
         * query looks up the runtime class of its argument here with !!, so an unlisted VaultQuery
         * subclass throws inside openDatabase.
         */
        internal val queryClassToTableMap = mapOf(
            VaultSelectQuery::class to docRenditionTable,
        )

        /**
         * removeEntries uses only the first entry's class to choose the table for the whole array.
         */
        internal val entryClassToTableMap = mapOf(
            StationDocumentFileEntry::class to docRenditionTable,
        )

        /**
         * entryForColumnValues builds entries through this map; a table missing here makes its !!
         * throw.
         */
        private val tableToEntryCtorMap = mapOf(docRenditionTable to ::StationDocumentFileEntry)

        /**
         * Lives in the companion, so every instance shares it and each initialization overwrites
         * it.
         */
        private lateinit var fileStoreDir: File

    }

    override fun onDatabaseInitialization() {
        initCachedFilesDir()
    }

    internal fun entryForColumnValues(colValues: Map<String, Any?>, table: CacheTable) : FileEntry {
        return tableToEntryCtorMap[table]!!(colValues, vault)
    }

    /**
     * Random UUID names keep a new download from overwriting a file that an existing row still
     * points to.
     */
    private fun generateFileLocationForDownload() : File {
        val uuid = UUID.randomUUID().toString()
        return File(fileStoreDir, uuid)
    }

    private fun initCachedFilesDir() {
        // The mkdir result is ignored, so an existing directory is simply reused on later
        // initializations.
        File(cacheDir, "js_cache_file_store").apply {
            mkdir()
            fileStoreDir = this
        }
    }

    private suspend fun addOrUpdateRecord(
        file: File, mimeType: String, table: CacheTable, metadata: DocumentMetadata
    ) : VaultCacheFileResult {

        var fileEntry : FileEntry? = null

        val result = openDatabase { db ->

            table.createTable(db)
            val values = metadata.getValues().toMutableMap()

            // When a row with the same key exists, its old file is deleted first so a replaced row
            // leaves no stray file; a failed delete throws before the insert runs.
            table.findByPrimaryKey(values, db)?.let { colValues ->
                if (colValues["FileName"] != null) {
                    removeFile(colValues["FileName"] as String)
                }
            }

            // Add values to the field map and insert/replace the row in the table.
            values["FileName"] = file.absolutePath
            values["MIMEType"] = mimeType
            table.insert(values, db)

            // We return just the fields that were added to the database instead of rereading
            // to avoid a second read operation.
            fileEntry = entryForColumnValues(values, table)
        }

        // The action is logged only when the database work finished without error.
        if (result.error == null){
            GalnoTro.logAction("quality:stationmanager - Document Added","StationManager.DocumentAdded" )
        }

        return VaultCacheFileResult(
            fileEntry, result.error
        )
    }

    /**
     * A missing file counts as already removed and returns early without the debug print, while a
     * failed delete throws.
     */
    internal fun removeFile(fileName: String) {
        File(fileName).let { file ->
            if (!file.exists()) return
            if (!file.delete()) throw Exception("ERROR failed to delete file: $fileName")
        }
        println("DEBUG removeFile:$fileName completed successfully")
    }

    suspend fun removeAllEntries() : CacheOperationResult {
        return openDatabase { db ->

            val table = docRenditionTable
            table.createTable(db)
            // File names are gathered and the cursor closed before truncating, so all rows are
            // gone before any file is deleted; a delete that throws leaves the remaining files on
            // disk.
            val files = mutableListOf<String>()
            val query = VaultSelectQuery.create(arrayOf())!!
            val cursor = table.query(query, db)
            while(cursor.moveToNext()) {
                cursor.cursorToMap()["FileName"].let {
                    files.add(it as String)
                }
            }
            cursor.close()
            table.truncate(db)

            files.map { removeFile(it) }
        }
    }

    suspend fun removeEntries(entries: Array<FileEntry>) : CacheOperationResult {
        return this.openDatabase { db->

            val table = entryClassToTableMap[entries[0]::class]!!

            val primaryKeyValues = entries.map { it.getBindArgs() }
            val fileNames = entries.map { it.getFileName() }

            // Rows are deleted before their files, and one log action is written per file removed.
            table.deleteByPrimaryKeys(primaryKeyValues, db)
            fileNames.map {
                removeFile(it)
                GalnoTro.logAction("quality:stationmanager - Document Removed","StationManager.DocumentRemoved" )
            }
        }
    }

    suspend fun fetchFile(
        vaultAPI: VaultApi,
        metadata: DocumentMetadata,
        vault : Vault, headers: Map<String,String>,
        ctx: Context
    ) : VaultCacheFileResult {

        var existingEntry: FileEntry? = null

        // First lookup existing cache entry if it exists
        val cacheQueryResult = openDatabase { db ->

            val table = docRenditionTable
            table.createTable(db)
            table.findByPrimaryKey(metadata.getValues(), db)?.let { colValues ->
                // If col values exist then it means the item is in the cache database
                val entry = entryForColumnValues(colValues, table)
                existingEntry = entry
                println("returning existing cache entry: $entry")
            }
        }

        val cacheReadError = cacheQueryResult.error

        // A hit is returned without checking that its file still exists, and a read error also
        // ends the call without downloading.
        if (existingEntry != null || cacheReadError != null) {
            return VaultCacheFileResult(existingEntry, cacheReadError)
        }

        val file = generateFileLocationForDownload()
        file.exists()

        val fileResult= StationHelpers.fetchFileResult(
            vaultAPI, metadata.getPath(), vault, file, true, emptyList(), ctx, headers, null)

        // A partial download is deleted so failed fetches leave nothing in the file store.
        fileResult.error?.let {
            if (file.exists()){
                file.delete()
            }
            return VaultCacheFileResult(null, it)
        }

        val mimeType = fileResult.mimeType
        val downloadedFile = fileResult.file

        // A fetch that reports no error but lacks a file or a MIME type is returned as a cache
        // error instead of being stored.
        if (mimeType == null || downloadedFile == null) {
            return VaultCacheFileResult(null,
                VaultError(VaultCacheError(105001),
                    ErrorContextHolder.current() ))
        }

        // Records the file the helper returned, which is not required to be the generated
        // location.
        return addOrUpdateRecord(downloadedFile, mimeType, docRenditionTable, metadata)
    }

    /**
     * Each entry from query is cast to StationDocumentFileEntry; no rows yields a null array, not
     * an empty one.
     */
    suspend fun queryDocumentRenditions(query: VaultSelectQuery) : VaultDocumentRenditionResult {
        val entries: MutableList<StationDocumentFileEntry> = arrayListOf()
        val response = this.query(query)

        response.result?.let {
            for (e in it) {
                entries.add(e as StationDocumentFileEntry)
            }
        }
        return VaultDocumentRenditionResult(
            if (entries.isEmpty()) null else entries.toTypedArray(),
            response.error)
    }

    suspend fun query(query: VaultQuery): VaultQueryFilesResult {
        val entries: MutableList<FileEntry> = arrayListOf()

        val readResult = this.openDatabase { db ->

            val table = queryClassToTableMap[query::class]!!
            table.createTable(db)
            val cursor = table.query(query, db)

            while(cursor.moveToNext()) {
                cursor.cursorToMap().let { colValues ->
                    val entry = entryForColumnValues(colValues, docRenditionTable)
                    entries.add(entry)
                }
            }
            cursor.close()
        }

        return VaultQueryFilesResult(
            if (entries.isEmpty()) null else entries.toTypedArray(),
            readResult.error)
    }
}
