/*
 * Room setup for the sync-result database. newBuilder configures a builder for the named database
 * and can allow main-thread queries. build opens the database and returns its DAO as the
 * SyncDataSource.
 */
package app.sync.local

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import com.velmeria.vault.station_manager.errors.db.SyncResultDatabase

/**
 * Builds the sync-result Room database and hands out its DAO.
 */
class SyncDataSourceFactory private constructor(
    private val builder: RoomDatabase.Builder<SyncResultDatabase>
) {
    /**
     * Each call builds a new database instance from the same builder.
     */
    fun build(): SyncDataSource {
        return builder.build().getDao()
    }

    companion object {
        private const val DATABASE_NAME = "SyncResultDatabase"

        fun newBuilder(context: Context, allowMainThreadQueries: Boolean): SyncDataSourceFactory {
            val builder = Room.databaseBuilder(context, SyncResultDatabase::class.java, DATABASE_NAME)
            // Without this, Room rejects queries made on the main thread.
            if (allowMainThreadQueries) {
                builder.allowMainThreadQueries()
            }
            return SyncDataSourceFactory(builder)
        }
    }
}
