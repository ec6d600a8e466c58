/*
 * Creates and opens the SQLite file behind SyncResultDatabase through Room's open helper, creating
 * the three tables on first use and dropping them on destructive migration. onOpen keeps the
 * opened database and starts the invalidation tracker, which watches the same three table names.
 * clearAllTables empties every table in one transaction and then compacts the file. getDao hands
 * out a single ErrorSyncDao, built lazily on this database.
 */
package com.velmeria.vault.station_manager.errors.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.sync.local.ErrorSyncDao;
import app.sync.local.SyncDataSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room implementation of SyncResultDatabase, written in the form Room's annotation processor
 * generates (the build runs no processor). Room.databaseBuilder finds it by the "_Impl" name.
 * The three tables match the entities ErrorEntity, SyncResult and DocumentVersionRecord.
 */
public final class SyncResultDatabase_Impl extends SyncResultDatabase {

	/**
	 * Volatile so that the unlocked read in getDao sees a DAO fully built by another thread.
	 */
	private volatile SyncDataSource _errorSyncDao;

	@Override
	@NonNull
	protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
		// Schema version 2. The string passed below is the identity hash Room stores in the file
		// and checks on open; changing a table without raising the version leaves existing files
		// with the old schema.
		final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
			@Override
			public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
				// IF NOT EXISTS lets this run on a file that already holds some tables.
				// AUTOINCREMENT keeps SQLite from reusing ids of deleted rows.
				db.execSQL("CREATE TABLE IF NOT EXISTS `globalErrorTable` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "`errorType` TEXT, `domain` TEXT, `messageArgs` TEXT, `ve_errorType` TEXT, `ve_domain` TEXT, "
						+ "`ve_messageArgs` TEXT)");
				// The primary key is id alone, so a second row with an existing id conflicts on
				// insert.
				db.execSQL("CREATE TABLE IF NOT EXISTS `syncResponseTable` (`syncResponse` TEXT NOT NULL, "
						+ "`syncTimeInMs` INTEGER NOT NULL, `optionalJsonData` TEXT NOT NULL, `id` INTEGER NOT NULL, "
						+ "PRIMARY KEY(`id`))");
				// The key spans docID, docMajor and docMinor, so each document version has at most
				// one row; displayTimeInMs is the only nullable column.
				db.execSQL("CREATE TABLE IF NOT EXISTS `documentDisplayDateTable` (`docID` INTEGER NOT NULL, "
						+ "`docMajor` INTEGER NOT NULL, `docMinor` INTEGER NOT NULL, `documentUpdateState` TEXT NOT NULL, "
						+ "`displayTimeInMs` INTEGER, PRIMARY KEY(`docID`, `docMajor`, `docMinor`))");
			}

			@Override
			public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
				// Runs on destructive migration. After the drops, each registered callback gets
				// onDestructiveMigration with the emptied database.
				db.execSQL("DROP TABLE IF EXISTS `globalErrorTable`");
				db.execSQL("DROP TABLE IF EXISTS `syncResponseTable`");
				db.execSQL("DROP TABLE IF EXISTS `documentDisplayDateTable`");
				final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
				if (_callbacks != null) {
					for (RoomDatabase.Callback _callback : _callbacks) {
						_callback.onDestructiveMigration(db);
					}
				}
			}

			@Override
			public void onCreate(@NonNull final SupportSQLiteDatabase db) {
				final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
				if (_callbacks != null) {
					for (RoomDatabase.Callback _callback : _callbacks) {
						_callback.onCreate(db);
					}
				}
			}

			@Override
			public void onOpen(@NonNull final SupportSQLiteDatabase db) {
				// The database is stored and the tracker is started before callbacks run, so
				// onOpen callbacks can already query and be observed.
				mDatabase = db;
				internalInitInvalidationTracker(db);
				final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
				if (_callbacks != null) {
					for (RoomDatabase.Callback _callback : _callbacks) {
						_callback.onOpen(db);
					}
				}
			}
		}, "5b0c2d7e9a4f4e1c8d3b6a2f1e0c9d87");
		final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration
				.builder(config.context).name(config.name).callback(_openCallback).build();
		return config.sqliteOpenHelperFactory.create(_sqliteConfig);
	}

	@Override
	@NonNull
	protected InvalidationTracker createInvalidationTracker() {
		// There are no FTS shadow tables and no views, so both maps stay empty.
		final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
		final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
		// These names must match the CREATE TABLE statements, because observers are told only of
		// writes to the tables listed here.
		return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "globalErrorTable", "syncResponseTable",
				"documentDisplayDateTable");
	}

	@Override
	public void clearAllTables() {
		// Throws when called on the main thread, unless the builder allowed main-thread queries.
		super.assertNotMainThread();
		final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
		try {
			// The three deletes share one transaction, so either all tables are emptied or none
			// are.
			super.beginTransaction();
			_db.execSQL("DELETE FROM `globalErrorTable`");
			_db.execSQL("DELETE FROM `syncResponseTable`");
			_db.execSQL("DELETE FROM `documentDisplayDateTable`");
			super.setTransactionSuccessful();
		} finally {
			super.endTransaction();
			// Runs even when the deletes failed. The checkpoint folds the WAL back into the main
			// file, and VACUUM then shrinks the file, but only outside a transaction, since SQLite
			// rejects VACUUM inside one.
			_db.query("PRAGMA wal_checkpoint(FULL)").close();
			if (!_db.inTransaction()) {
				_db.execSQL("VACUUM");
			}
		}
	}

	@Override
	public SyncDataSource getDao() {
		// Double-checked locking: the first call builds an ErrorSyncDao under the lock, and every
		// later call gets that same instance.
		if (_errorSyncDao != null) {
			return _errorSyncDao;
		} else {
			synchronized (this) {
				if (_errorSyncDao == null) {
					_errorSyncDao = new ErrorSyncDao(this);
				}
				return _errorSyncDao;
			}
		}
	}
}
