/*
 * Room database over the error, sync-result and document-version tables, converting column types
 * with ErrorSerializer; getDao returns SyncDataSource as its data-access object.
 */
package com.velmeria.vault.station_manager.errors.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import app.sync.local.DocumentVersionRecord
import app.sync.local.ErrorEntity
import app.sync.local.ErrorSerializer
import app.sync.local.SyncDataSource
import app.sync.local.SyncResult

@Database(entities = [ErrorEntity::class, SyncResult::class, DocumentVersionRecord::class], version = 2)
@TypeConverters(ErrorSerializer::class)
abstract class SyncResultDatabase : RoomDatabase() {
    abstract fun getDao(): SyncDataSource
}
