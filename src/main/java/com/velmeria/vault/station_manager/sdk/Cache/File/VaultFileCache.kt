package com.velmeria.vault.station_manager.sdk.Cache.File

import android.content.Context
import androidx.annotation.Keep
import com.velmeria.vault.station_manager.analytics.Analytics
import com.velmeria.vault.station_manager.helpers.FileDownloader
import com.velmeria.vault.station_manager.network.download.DownloadRequest
import com.velmeria.vault.station_manager.sdk.Auth.VEVVault
import com.velmeria.vault.station_manager.sdk.Cache.CacheOperationResult
import com.velmeria.vault.station_manager.sdk.Cache.CacheQuery
import com.velmeria.vault.station_manager.sdk.Cache.CacheTable
import com.velmeria.vault.station_manager.sdk.Cache.Column
import com.velmeria.vault.station_manager.sdk.Cache.CursorMapper
import com.velmeria.vault.station_manager.sdk.Cache.JSON.ColumnType
import com.velmeria.vault.station_manager.sdk.Cache.VaultCache
import com.velmeria.vault.station_manager.sdk.Error.ErrorCategory
import com.velmeria.vault.station_manager.sdk.Error.VaultCacheError
import com.velmeria.vault.station_manager.sdk.Error.VaultError
import java.io.File
import java.util.UUID

@Keep
class VaultFileCache(
    name: String,
    vault: VEVVault,
    context: Context
): VaultCache(name, vault, context) {

    companion object {
        /**
         *  This is the local filesystem directory where all cached files are stored.
         */
        private lateinit var fileStoreDir: File

        /**
         *  Create a new VaultFileCache object.
         */
        fun create(vault: VEVVault, context: Context): VaultFileCache {

            return createCache(VaultFileCache::class, "VaultFileCache", vault, context) as VaultFileCache
        }

        private val fileColumns = listOf(
            Column(
                "FileName",
                ColumnType.TEXT,
                arrayOf("NOT NULL")
            ),
            Column(
                "MIMEType",
                ColumnType.TEXT,
                arrayOf("NOT NULL")
            )
        )

        private val docRenditionColumns = listOf(
            Column(
                "StationDocumentID",
                ColumnType.TEXT,
                arrayOf("PRIMARY KEY", "NOT NULL")
            ),
            Column(
                "VaultDocumentVersionModifiedByDate",
                ColumnType.TEXT,
                arrayOf("NOT NULL")
            ),
            Column(
                "StationDocumentVersionModifiedByDate",
                ColumnType.TEXT,
                arrayOf("NOT NULL")
            ),
            Column(
                "RenditionType",
                ColumnType.TEXT,
                arrayOf("NOT NULL")
            ),
            Column(
                "DocumentID",
                ColumnType.INTEGER,
                arrayOf("NOT NULL")
            ),
            Column(
                "MajorVersion",
                ColumnType.INTEGER,
                arrayOf("NOT NULL")
            ),
            Column(
                "MinorVersion",
                ColumnType.INTEGER,
                arrayOf("NOT NULL")
            )
        )

        /**
         * The table has nine columns: the seven rendition columns, with StationDocumentID as
         * primary key, followed by the two file columns.
         */
        private val docRenditionTable = CacheTable(
            "DocumentRendition",
            docRenditionColumns + fileColumns
        )

        private val queryClassToTableMap = mapOf(
            DocumentRenditionQuery::class to docRenditionTable
        )

        private val entryClassToTableMap = mapOf(
            DocumentRenditionCacheEntry::class to docRenditionTable
        )

        /**
         * This map is keyed by the table instance, so lookups must pass docRenditionTable itself.
         */
        private val tableToEntryCtorMap =
            mapOf<
                CacheTable,
                (values: Map<String, Any?>, vault: VEVVault) -> CacheEntry
            >(
                docRenditionTable to ::DocumentRenditionCacheEntry
            )

    }

    override fun onDatabaseInitialization() {
        //  create directory to store files on device file system
        initCachedFilesDir()
    }

    /**
    *   Query for document renditions in the cache.
     */
    suspend fun queryDocumentRenditions(
        request: DocumentRenditionQuery
    ): DocumentRenditionQueryResult {
        val entries = ArrayList<DocumentRenditionCacheEntry>()
        val result = this.query(request)
        result.entries?.forEach { cacheEntry ->
            //  entry class should be compatible with the entries array element type
            entries.add(cacheEntry as DocumentRenditionCacheEntry)
        }

        return DocumentRenditionQueryResult(
            entries.toTypedArray().ifEmpty { null },
            result.error
        )
    }

    /**
     *  This function runs database queries in a coroutine and completes
     *  when the query has executed.
     */
    suspend fun query(cacheQuery: CacheQuery): QueryResult {
        val entries = ArrayList<CacheEntry>()
        val result = this.openDatabase { db ->
            val table: CacheTable = queryClassToTableMap[cacheQuery::class]!!
            table.createTable(db)

            val cursor = table.queryRows(cacheQuery, db)
            while (cursor.moveToNext()) {
                val rowValues = CursorMapper.toMap(cursor)
                entries.add(entryForColumnValues(rowValues, docRenditionTable))
            }
            cursor.close()
        }

        return QueryResult(
            entries.toTypedArray().ifEmpty { null },
            result.error
        )
    }

    /**
     *  Removes all document rendition rows and their files from the cache.
     */
    suspend fun removeAllEntries(): CacheOperationResult {
        val result = this.openDatabase { db ->
            val table = docRenditionTable
            // The table is created if needed, so removing from a cache that has never been written
            // to still works.
            table.createTable(db)

            //  collect the files referenced by every row before the rows are deleted
            val fileNames = ArrayList<String>()
            // The unfiltered query returns every row, so every stored file gets collected.
            val cursor = table.queryRows(DocumentRenditionQuery.create()!!, db)
            while (cursor.moveToNext()) {
                fileNames.add(CursorMapper.toMap(cursor)["FileName"] as String)
            }
            cursor.close()

            // Rows are deleted before their files are removed, so the paths must already be
            // gathered in fileNames by this point.
            table.deleteAllRows(db)
            for (rowFileName in fileNames) {
                removeFile(rowFileName)
            }
        }

        return result
    }

    /**
     *  This function runs database operations remove rows in a coroutine and completes
     *  when the operation has executed.
     */
    suspend fun removeEntries(entries: Array<CacheEntry>): CacheOperationResult {
        // entries must not be empty, and the table is chosen from the first element's class, so
        // every entry must map to that same table.
        val result = this.openDatabase { db ->
            //  entries are of compatible types
            val table = entryClassToTableMap[entries[0]::class]!!
            val keys = entries.map {
                it.getKey()
            }
            val fileNames:List<String> = entries.map {
                it.getFileName()
            }
            //  delete rows from the database
            table.deleteRows(keys, db)
            for (rowFileName in fileNames) {
                removeFile(rowFileName)


                // One "Document Removed" event is tracked for each file removed.
                Analytics.stationManager.track("Document Removed", "StationManager.DocumentRemoved")
            }
        }

        return result
    }

    /**
    *   This function fetches a file - either from the vault, or the on-device file cache
    */
    suspend fun fetchFile(
        requestor: DownloadRequest,
        cacheRequest: CacheRequest,
        vault: VEVVault,
        headers: Map<String, String>
    ): FileCacheResult {
        var cacheResultEntry: CacheEntry? = null

        //  check if we already have a cached copy of the record
        val result = openDatabase { db ->
            val table = docRenditionTable
            table.createTable(db)  //  if it doesn't exist
            val existingRowValues = table.findRow(cacheRequest.columnValues(), db)
            if (existingRowValues != null) {
                cacheResultEntry = entryForColumnValues(existingRowValues, table)

                println("returning existing cache entry: $cacheResultEntry")
            }
        }

        //  error condition database operation fails
        if (result.error != null || cacheResultEntry != null) {
            // A database error or an existing row both end the call here, so a cached rendition is
            // returned as-is and no download is attempted.
            return FileCacheResult(
                cacheResultEntry,
                result.error
            )
        }

        //  need to download the file because not in cache
        val outputFile = generateFileLocationForDownload()
        assert(outputFile.exists() == false)

        val downloadResult = FileDownloader.download(
            requestor,
            cacheRequest.url(),
            vault,
            outputFile,
            true,
            null,
            context,
            headers,
            null
        )

        // A partial file may have been written before the error, so it is deleted here.
        if (downloadResult.error != null) {
            //  remove file if it exists so space isn't wasted
            if (outputFile.exists()) {
                outputFile.delete()
            }

            return FileCacheResult(
                null,
                downloadResult.error
            )
        }

        val mimeType = downloadResult.mimeType
        val filePath = downloadResult.file

        // A download that gives no MIME type or no file cannot fill the NOT NULL columns, so it is
        // reported as cache error 105001.
        if (mimeType == null || filePath == null) {
            return FileCacheResult(
                null,
                VaultError (
                    VaultCacheError(105001),
                    ErrorCategory.cache()
                )
            )
        }

        return addOrUpdateRecord(filePath, mimeType, docRenditionTable, cacheRequest)
    }

    //  used to create a new File object for a file that's about to be downloaded
    /** @suppress */
    private fun generateFileLocationForDownload(): File {
        // A random UUID gives every download its own file, so two downloads never write to the
        // same path.
        val fileName = UUID.randomUUID().toString()
        return File(fileStoreDir, fileName)
    }

    /**
     *  This function creates the directory in the apps data storage for all downloaded files
     */
    private fun initCachedFilesDir() {
        val newDir = File(cacheDir, "cache_file_store")
        // The result of mkdir is ignored; it returns false when the directory already exists, so
        // running this again is harmless.
        newDir.mkdir()

        fileStoreDir = newDir
    }

    /**
     * fileName is the absolute path stored in the FileName column, not a bare name inside
     * fileStoreDir.
     */
    private fun removeFile(fileName: String) {
        val file = File(fileName)
        val wasExist: Boolean = file.exists()
        assert(wasExist)

        val wasDeleted = file.delete()
        assert(wasDeleted)
        // A failed delete throws here, and any later files in the caller's loop are then not
        // removed.
        if (!wasDeleted && file.exists()) {
            val err = "ERROR failed to delete file: $fileName"
            throw Exception(err)
        }

        val out = "DEBUG removeFile:$fileName completed successfully"
        println (out)
    }

    /**
     *  When caching new cache entries, the cache entry can either be created, or if there's
     *  already a cache entry for the same request, it's file will be updated.
     */
    internal suspend fun addOrUpdateRecord(
        newFile: File,
        mimeType: String,
        table: CacheTable,
        cacheRequest: CacheRequest
    ): FileCacheResult {
        //  TODO: need to think about the concurrent case, since clients can initiate multiple
        //        requests for various viewables
        //    define callback for the database query

        var cacheEntry: CacheEntry? = null
        
        val docId = cacheRequest.key().documentId()
        val renditionType = cacheRequest.key().renditionType()
        // Both key parts are needed to find or insert the row; without them the call fails with
        // 105003 and no database access happens.
        if (docId == null || renditionType == null) {
            //  error - fieldValues should have values for all primary key columns
            return FileCacheResult(
                cacheEntry,
                VaultError(
                    VaultCacheError(105003),
                    ErrorCategory.cache()
                )
            )
        }

        val result = this.openDatabase { db ->
            table.createTable(db)  //  if it doesn't exist

            val colNameToValueMap = cacheRequest.columnValues().toMutableMap()

            val existingRowValues = table.findRow(colNameToValueMap, db)
            // The old file is deleted before the row's FileName is overwritten; otherwise no row
            // would reference it any more.
            if (existingRowValues != null && existingRowValues["FileName"] != null) {
                val fileName: String = existingRowValues["FileName"] as String
                removeFile(fileName)
            }

            //  update existing row with new file details
            colNameToValueMap["FileName"] = newFile.absolutePath
            colNameToValueMap["MIMEType"] = mimeType

            //  NOTE - the insert row statement will insert a record if it's new, and
            //         update it with the new file values if it's not new
            //         So in this case - new or update actually the same
            table.insertRow(colNameToValueMap, db)

            //  return new entry
            val newentry = entryForColumnValues(colNameToValueMap,table)

            cacheEntry = newentry
        }

        // "Document Added" is tracked only when the database write succeeded.
        if (result.error == null) {
            Analytics.stationManager.track("Document Added", "StationManager.DocumentAdded")
        }
        return FileCacheResult(cacheEntry, result.error)
    }

    /**
     *  Creates an apppropriately typed cache entry per the specified db table
     */
    @Suppress("UNCHECKED_CAST")
    private fun entryForColumnValues(
        rowValues: Map<String, Any?>,
        table: CacheTable
    ): CacheEntry {
        // A table with no constructor registered in tableToEntryCtorMap throws a
        // NullPointerException here.
        return tableToEntryCtorMap[table]!!(rowValues, vault)
    }
}
