/*
 * Stores sync state for the app in three Room tables: global errors, a single sync result row with
 * id 1, and per-document version records keyed by docID, docMajor and docMinor. Writes go through
 * the insertion and deletion adapters or the shared clear statements built in the constructor, and
 * each runs inside its own database transaction on Room's coroutine executor. Reads map cursor
 * rows back into entities using the converters field and stateFromText. The two Flow methods
 * re-run their query whenever their table is written. replaceVersions runs the inherited
 * replacement logic inside one suspending transaction.
 */
package app.sync.local;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.response.VaultError;
import app.station.state.ParsedSyncResponse;
import app.version.ChangeType;

import com.velmeria.vault.android.ims.core.error.VaultErrorType;
import com.velmeria.vault.station_manager.errors.StationManagerErrorType;

import error.display.StationManagerError;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

public final class ErrorSyncDao extends SyncDataSource {

	/**
	 * Shared by every adapter and reader to turn error types, sync responses and message-argument
	 * maps into column text and back, so each bind call and its matching parse call must stay
	 * paired.
	 */
	private final ErrorSerializer converters = new ErrorSerializer();

	/**
	 * Every adapter and shared statement below is bound to this instance, and all begin and end
	 * transaction calls go to it.
	 */
	private final RoomDatabase database;

	/**
	 * Writes with INSERT OR REPLACE, so storing an entity whose id already exists overwrites that
	 * row instead of failing.
	 */
	private final EntityInsertionAdapter errorInsertAdapter;

	/**
	 * Also INSERT OR REPLACE, so recording a result with an existing id overwrites it; the readers
	 * only look at id 1.
	 */
	private final EntityInsertionAdapter syncResponseInsertAdapter;

	/**
	 * Upserts version records. A record with the same key replaces the stored one, state and
	 * display time included.
	 */
	private final EntityInsertionAdapter displayDateInsertAdapter;

	private final EntityDeletionOrUpdateAdapter errorDeleteAdapter;

	/**
	 * Deletes by the three key columns only, so a record's state and display time play no part in
	 * which row is removed.
	 */
	private final EntityDeletionOrUpdateAdapter displayDateDeleteAdapter;

	/**
	 * The three clear statements are compiled once and reused; each acquire must be followed by a
	 * release on the same statement.
	 */
	private final SharedSQLiteStatement errorClearStatement;

	private final SharedSQLiteStatement syncClearStatement;

	private final SharedSQLiteStatement displayDateClearStatement;

	public ErrorSyncDao(RoomDatabase database) {
		this.database = database;

		// Flattens an error into seven columns: the id, three columns for the station error, and
		// three ve_ columns for the nested vault error.
		errorInsertAdapter = new EntityInsertionAdapter<ErrorEntity>(database) {
			@Override
			protected void bind(SupportSQLiteStatement stmt, ErrorEntity value) {
				bindValues(stmt, value);
			}

			@Override
			protected String createQuery() {
				return "INSERT OR REPLACE INTO `globalErrorTable` (`id`,`errorType`,`domain`,"
						+ "`messageArgs`,`ve_errorType`,`ve_domain`,`ve_messageArgs`) VALUES (?,?,?,?,?,?,?)";
			}

			// Positions 1 to 7 must follow the column order in createQuery, or values land in the
			// wrong columns.
			protected void bindValues(SupportSQLiteStatement _stmt, ErrorEntity _value) {
				if (_value.getId() == null) {
					_stmt.bindNull(1);
				} else {
					_stmt.bindLong(1, _value.getId());
				}

				StationManagerError error = _value.getError();
				// A null error writes six NULLs. The readers rebuild a null error only from that
				// pattern, so a non-null error whose six values all bind NULL also reads back as
				// null.
				if (error == null) {
					_stmt.bindNull(2);
					_stmt.bindNull(3);
					_stmt.bindNull(4);
					_stmt.bindNull(5);
					_stmt.bindNull(6);
					_stmt.bindNull(7);
				} else {
					// The converter may return null for a type, and the column then stores NULL.
					String stationErrorType = converters.stationErrorName(error.getErrorType());
					if (stationErrorType == null) {
						_stmt.bindNull(2);
					} else {
						_stmt.bindString(2, stationErrorType);
					}

					if (error.getDomain() == null) {
						_stmt.bindNull(3);
					} else {
						_stmt.bindString(3, error.getDomain());
					}

					// The message-argument map is stored as JSON array text. A null result from
					// the converter stores NULL, and parseMessageArgs receives null when the row
					// is read back.
					String messageArgs = converters.toJsonArray(error.getMessageArgs());
					if (messageArgs == null) {
						_stmt.bindNull(4);
					} else {
						_stmt.bindString(4, messageArgs);
					}

					// With no vault error, columns 5 to 7 are NULL. The readers build a VaultError
					// only when at least one of those three columns holds a value.
					VaultError vaultError = error.getVaultError();
					if (vaultError == null) {
						_stmt.bindNull(5);
						_stmt.bindNull(6);
						_stmt.bindNull(7);
					} else {
						String vaultType = converters.vaultErrorName(vaultError.getErrorType());
						if (vaultType == null) {
							_stmt.bindNull(5);
						} else {
							_stmt.bindString(5, vaultType);
						}

						if (vaultError.getDomain() == null) {
							_stmt.bindNull(6);
						} else {
							_stmt.bindString(6, vaultError.getDomain());
						}

						String vaultMessageArgs = converters.toJsonArray(vaultError.getMessageArgs());
						if (vaultMessageArgs == null) {
							_stmt.bindNull(7);
						} else {
							_stmt.bindString(7, vaultMessageArgs);
						}
					}
				}
			}
		};

		// Binds the four columns in the order of createQuery, with id last.
		syncResponseInsertAdapter = new EntityInsertionAdapter<SyncResult>(database) {
			@Override
			protected void bind(SupportSQLiteStatement stmt, SyncResult value) {
				bindValues(stmt, value);
			}

			@Override
			protected String createQuery() {
				return "INSERT OR REPLACE INTO `syncResponseTable` (`syncResponse`,`syncTimeInMs`,"
						+ "`optionalJsonData`,`id`) VALUES (?,?,?,?)";
			}

			protected void bindValues(SupportSQLiteStatement _stmt, SyncResult _value) {
				// The sync response is stored by the name the converter gives it, and
				// parseSyncResponse reverses this on read.
				String syncResponseName = converters.syncResponseName(_value.getSyncResponse());
				if (syncResponseName == null) {
					_stmt.bindNull(1);
				} else {
					_stmt.bindString(1, syncResponseName);
				}

				// The sync time is always bound as a number, never NULL.
				_stmt.bindLong(2, _value.getSyncTime());
				if (_value.getOptionalJsonData() == null) {
					_stmt.bindNull(3);
				} else {
					_stmt.bindString(3, _value.getOptionalJsonData());
				}

				// The id decides which row is replaced. Only a result stored with id 1 is seen by
				// loadSyncResult and getStatusFlow.
				_stmt.bindLong(4, _value.getId());
			}
		};

		// docID, docMajor and docMinor are bound first. They are the same three values the delete
		// adapter matches on.
		displayDateInsertAdapter = new EntityInsertionAdapter<DocumentVersionRecord>(database) {
			@Override
			protected void bind(SupportSQLiteStatement stmt, DocumentVersionRecord value) {
				bindValues(stmt, value);
			}

			@Override
			protected String createQuery() {
				return "INSERT OR REPLACE INTO `documentDisplayDateTable` (`docID`,"
						+ "`docMajor`,`docMinor`,`documentUpdateState`,`displayTimeInMs`) VALUES (?,?,?,?,?)";
			}

			protected void bindValues(SupportSQLiteStatement _stmt, DocumentVersionRecord _value) {
				_stmt.bindLong(1, _value.getDocumentId());
				_stmt.bindLong(2, _value.getMajor());
				_stmt.bindLong(3, _value.getMinor());

				// The state column is never bound NULL. A null state makes the switch in
				// stateToText throw NullPointerException, and an unlisted value throws
				// IllegalArgumentException, so the insert fails before it runs.
				String revisionStatus = encodeState(ErrorSyncDao.this, _value.getDocumentUpdateState());
				_stmt.bindString(4, revisionStatus);

				// A null display time stores NULL, and loadChangedVersions then leaves that row
				// out.
				if (_value.getTimestamp() == null) {
					_stmt.bindNull(5);
				} else {
					_stmt.bindLong(5, _value.getTimestamp());
				}
			}
		};

		errorDeleteAdapter = new EntityDeletionOrUpdateAdapter<ErrorEntity>(database) {
			@Override
			protected void bind(SupportSQLiteStatement stmt, ErrorEntity value) {
				bindValues(stmt, value);
			}

			@Override
			protected String createQuery() {
				return "DELETE FROM `globalErrorTable` WHERE `id` = ?";
			}

			protected void bindValues(SupportSQLiteStatement _stmt, ErrorEntity _value) {
				if (_value.getId() == null) {
					_stmt.bindNull(1);
				} else {
					_stmt.bindLong(1, _value.getId());
				}
			}
		};

		// Removes a single version row when all three key values match. A record with no stored
		// row deletes nothing and raises no error.
		displayDateDeleteAdapter = new EntityDeletionOrUpdateAdapter<DocumentVersionRecord>(database) {
			@Override
			protected void bind(SupportSQLiteStatement stmt, DocumentVersionRecord value) {
				bindValues(stmt, value);
			}

			@Override
			protected String createQuery() {
				return "DELETE FROM `documentDisplayDateTable` WHERE `docID` = ? AND `docMajor` = ? "
						+ "AND `docMinor` = ?";
			}

			protected void bindValues(SupportSQLiteStatement _stmt, DocumentVersionRecord _value) {
				_stmt.bindLong(1, _value.getDocumentId());
				_stmt.bindLong(2, _value.getMajor());
				_stmt.bindLong(3, _value.getMinor());
			}
		};

		// Clears the whole error table. deleteErrors runs it inside a transaction.
		errorClearStatement = new SharedSQLiteStatement(database) {
			@Override
			public String createQuery() {
				return "DELETE FROM globalErrorTable";
			}
		};

		// Clears the whole sync result table, used by deleteSyncResults.
		syncClearStatement = new SharedSQLiteStatement(database) {
			@Override
			public String createQuery() {
				return "DELETE FROM syncResponseTable";
			}
		};

		// Clears every version record, used by deleteAllVersions.
		displayDateClearStatement = new SharedSQLiteStatement(database) {
			@Override
			public String createQuery() {
				return "DELETE FROM documentDisplayDateTable";
			}
		};
	}

	/**
	 * Returns an empty list, so the caller has no converter instances to supply. All conversion
	 * here goes through the converters field, which this class creates itself.
	 */
	public static List getRequiredConverters() {
		return Collections.emptyList();
	}

	@Override
	public Flow getStoredErrorsFlow() {
		// The query has no bind arguments, which is why the count passed is 0.
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM globalErrorTable", 0);
		// Room runs the callable again and emits a new list each time globalErrorTable is written,
		// including the clear in deleteErrors.
		return CoroutinesRoom.createFlow(database, false, new String[]{"globalErrorTable"}, new Callable<List>() {
			@Override
			public List call() {
				final Cursor _cursor = DBUtil.query(database, _statement, false, null);
				try {
					// Column indices are looked up by name once per run, so the column order of
					// SELECT * does not matter. A missing column makes getColumnIndexOrThrow
					// throw.
					final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
					final int _cursorIndexOfErrorType = CursorUtil.getColumnIndexOrThrow(_cursor, "errorType");
					final int _cursorIndexOfDomain = CursorUtil.getColumnIndexOrThrow(_cursor, "domain");
					final int _cursorIndexOfMessageArgs = CursorUtil.getColumnIndexOrThrow(_cursor, "messageArgs");
					final int _cursorIndexOfVaultErrorType = CursorUtil.getColumnIndexOrThrow(_cursor, "ve_errorType");
					final int _cursorIndexOfVaultDomain = CursorUtil.getColumnIndexOrThrow(_cursor, "ve_domain");
					final int _cursorIndexOfVaultMessageArgs = CursorUtil.getColumnIndexOrThrow(_cursor, "ve_messageArgs");
					// The list is sized to the row count, and an empty table yields an empty list,
					// never null.
					final List _result = new ArrayList<>(_cursor.getCount());
					while (_cursor.moveToNext()) {
						// The embedded error is null only when all of its columns are null
						final StationManagerError error;
						if (_cursor.isNull(_cursorIndexOfErrorType) && _cursor.isNull(_cursorIndexOfDomain)
								&& _cursor.isNull(_cursorIndexOfMessageArgs) && _cursor.isNull(_cursorIndexOfVaultErrorType)
								&& _cursor.isNull(_cursorIndexOfVaultDomain) && _cursor.isNull(_cursorIndexOfVaultMessageArgs)) {
							error = null;
						} else {
							// For example, a row with only ve_domain set still takes this branch.
							// The station type, domain and arguments are parsed from null text,
							// and the vault error carries that domain.
							final String stationErrorType = _cursor.isNull(_cursorIndexOfErrorType) ? null
									: _cursor.getString(_cursorIndexOfErrorType);
							final StationManagerErrorType type = converters.parseStationErrorType(stationErrorType);
							final String domain = _cursor.isNull(_cursorIndexOfDomain) ? null
									: _cursor.getString(_cursorIndexOfDomain);
							final String messageArgsText = _cursor.isNull(_cursorIndexOfMessageArgs) ? null
									: _cursor.getString(_cursorIndexOfMessageArgs);
							final HashMap messageArgs = converters.parseMessageArgs(messageArgsText);
							VaultError vaultError = null;
							// A vault error is created if any one of its three columns is
							// non-null, mirroring how the insert adapter writes a present vault
							// error.
							if (!_cursor.isNull(_cursorIndexOfVaultErrorType) || !_cursor.isNull(_cursorIndexOfVaultDomain)
									|| !_cursor.isNull(_cursorIndexOfVaultMessageArgs)) {
								final String vaultType = _cursor.isNull(_cursorIndexOfVaultErrorType) ? null
										: _cursor.getString(_cursorIndexOfVaultErrorType);
								final VaultErrorType vaultErrorType = converters.parseVaultErrorType(vaultType);
								final String vaultDomain = _cursor.isNull(_cursorIndexOfVaultDomain) ? null
										: _cursor.getString(_cursorIndexOfVaultDomain);
								final String vaultMessageArgsText = _cursor.isNull(_cursorIndexOfVaultMessageArgs) ? null
										: _cursor.getString(_cursorIndexOfVaultMessageArgs);
								final HashMap vaultMessageArgs = converters.parseMessageArgs(vaultMessageArgsText);
								vaultError = new VaultError(vaultErrorType, vaultDomain, vaultMessageArgs);
							}
							error = new StationManagerError(type, domain, vaultError, messageArgs);
						}
						// The id is set after construction. A NULL id column gives a null id, not
						// 0.
						final ErrorEntity entity = new ErrorEntity(error);
						entity.setId(_cursor.isNull(_cursorIndexOfId) ? null
								: Integer.valueOf(_cursor.getInt(_cursorIndexOfId)));
						_result.add(entity);
					}
					return _result;
				} finally {
					_cursor.close();
				}
			}

			// The flow re-runs the query on every change, so the query is released only with the callable
			@Override
			protected void finalize() {
				_statement.release();
			}
		});
	}

	@Override
	public List getStoredErrors() {
		// The mapping is the same as in getStoredErrorsFlow but read once. The statement is released in
		// the finally below because nothing reuses it.
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM globalErrorTable", 0);
		// Blocking read. Room's assertion rejects this call from inside a suspending transaction,
		// such as the one replaceVersions opens.
		database.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(database, _statement, false, null);
		try {
			final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
			final int _cursorIndexOfErrorType = CursorUtil.getColumnIndexOrThrow(_cursor, "errorType");
			final int _cursorIndexOfDomain = CursorUtil.getColumnIndexOrThrow(_cursor, "domain");
			final int _cursorIndexOfMessageArgs = CursorUtil.getColumnIndexOrThrow(_cursor, "messageArgs");
			final int _cursorIndexOfVaultErrorType = CursorUtil.getColumnIndexOrThrow(_cursor, "ve_errorType");
			final int _cursorIndexOfVaultDomain = CursorUtil.getColumnIndexOrThrow(_cursor, "ve_domain");
			final int _cursorIndexOfVaultMessageArgs = CursorUtil.getColumnIndexOrThrow(_cursor, "ve_messageArgs");
			final List _result = new ArrayList<>(_cursor.getCount());
			while (_cursor.moveToNext()) {
				// The embedded error is null only when all of its columns are null
				StationManagerError error = null;
				// Same test as the flow reader, written the other way round: any non-null column
				// among the six means an error is built.
				if (!_cursor.isNull(_cursorIndexOfErrorType) || !_cursor.isNull(_cursorIndexOfDomain)
						|| !_cursor.isNull(_cursorIndexOfMessageArgs) || !_cursor.isNull(_cursorIndexOfVaultErrorType)
						|| !_cursor.isNull(_cursorIndexOfVaultDomain) || !_cursor.isNull(_cursorIndexOfVaultMessageArgs)) {
					final String stationErrorType = _cursor.isNull(_cursorIndexOfErrorType) ? null
							: _cursor.getString(_cursorIndexOfErrorType);
					final StationManagerErrorType type = converters.parseStationErrorType(stationErrorType);
					final String domain = _cursor.isNull(_cursorIndexOfDomain) ? null
							: _cursor.getString(_cursorIndexOfDomain);
					final String messageArgsText = _cursor.isNull(_cursorIndexOfMessageArgs) ? null
							: _cursor.getString(_cursorIndexOfMessageArgs);
					final HashMap messageArgs = converters.parseMessageArgs(messageArgsText);
					final VaultError vaultError;
					// All three ve_ columns NULL means no vault error, the same rule the flow
					// reader applies.
					if (_cursor.isNull(_cursorIndexOfVaultErrorType) && _cursor.isNull(_cursorIndexOfVaultDomain)
							&& _cursor.isNull(_cursorIndexOfVaultMessageArgs)) {
						vaultError = null;
					} else {
						final String vaultType = _cursor.isNull(_cursorIndexOfVaultErrorType) ? null
								: _cursor.getString(_cursorIndexOfVaultErrorType);
						final VaultErrorType vaultErrorType = converters.parseVaultErrorType(vaultType);
						final String vaultDomain = _cursor.isNull(_cursorIndexOfVaultDomain) ? null
								: _cursor.getString(_cursorIndexOfVaultDomain);
						final String vaultMessageArgsText = _cursor.isNull(_cursorIndexOfVaultMessageArgs) ? null
								: _cursor.getString(_cursorIndexOfVaultMessageArgs);
						final HashMap vaultMessageArgs = converters.parseMessageArgs(vaultMessageArgsText);
						vaultError = new VaultError(vaultErrorType, vaultDomain, vaultMessageArgs);
					}
					error = new StationManagerError(type, domain, vaultError, messageArgs);
				}
				final ErrorEntity entity = new ErrorEntity(error);
				// Same id handling as the flow reader: a NULL column gives a null id.
				entity.setId(_cursor.isNull(_cursorIndexOfId) ? null
						: Integer.valueOf(_cursor.getInt(_cursorIndexOfId)));
				_result.add(entity);
			}
			return _result;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}

	@Override
	public Object loadSyncResult(Continuation continuation) {
		// Reads only the row with id 1, so a result stored under any other id is never returned
		// here.
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM syncResponseTable WHERE id = 1 LIMIT 1", 0);
		// The signal lets cancelling the calling coroutine also cancel the running query.
		final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
		return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<SyncResult>() {
			@Override
			public SyncResult call() {
				final Cursor _cursor = DBUtil.query(database, _statement, false, null);
				try {
					final int _cursorIndexOfSyncResponse = CursorUtil.getColumnIndexOrThrow(_cursor, "syncResponse");
					final int _cursorIndexOfSyncTimeInMs = CursorUtil.getColumnIndexOrThrow(_cursor, "syncTimeInMs");
					final int _cursorIndexOfOptionalJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "optionalJsonData");
					final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
					SyncResult result = null;
					// With no row 1, moveToFirst is false and the method resolves to null.
					if (_cursor.moveToFirst()) {
						final String syncResponseName = _cursor.isNull(_cursorIndexOfSyncResponse) ? null
								: _cursor.getString(_cursorIndexOfSyncResponse);
						final ParsedSyncResponse syncResponse = converters.parseSyncResponse(syncResponseName);
						// The sync time is read as a primitive long, matching how the insert
						// adapter always binds a number.
						final long syncTimeInMs = _cursor.getLong(_cursorIndexOfSyncTimeInMs);
						final String optionalJsonData = _cursor.isNull(_cursorIndexOfOptionalJsonData) ? null
								: _cursor.getString(_cursorIndexOfOptionalJsonData);
						result = new SyncResult(syncResponse, syncTimeInMs, optionalJsonData);
						// The id is set separately because the constructor does not take it.
						result.setId(_cursor.getInt(_cursorIndexOfId));
					}
					return result;
				} finally {
					_cursor.close();
					// This is a one-shot read, so the statement is released as soon as the cursor
					// is done.
					_statement.release();
				}
			}
		}, continuation);
	}

	@Override
	public Flow getStatusFlow() {
		// Same single-row query as loadSyncResult, but observed over time instead of read once.
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM syncResponseTable WHERE id = 1 LIMIT 1", 0);
		// Every write to syncResponseTable re-runs the query, including recordResult and
		// deleteSyncResults. The flow emits null while no row 1 exists.
		return CoroutinesRoom.createFlow(database, false, new String[]{"syncResponseTable"}, new Callable<SyncResult>() {
			@Override
			public SyncResult call() {
				final Cursor _cursor = DBUtil.query(database, _statement, false, null);
				try {
					final int _cursorIndexOfSyncResponse = CursorUtil.getColumnIndexOrThrow(_cursor, "syncResponse");
					final int _cursorIndexOfSyncTimeInMs = CursorUtil.getColumnIndexOrThrow(_cursor, "syncTimeInMs");
					final int _cursorIndexOfOptionalJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "optionalJsonData");
					final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
					SyncResult result = null;
					if (_cursor.moveToFirst()) {
						final String syncResponseName = _cursor.isNull(_cursorIndexOfSyncResponse) ? null
								: _cursor.getString(_cursorIndexOfSyncResponse);
						final ParsedSyncResponse syncResponse = converters.parseSyncResponse(syncResponseName);
						final long syncTimeInMs = _cursor.getLong(_cursorIndexOfSyncTimeInMs);
						final String optionalJsonData = _cursor.isNull(_cursorIndexOfOptionalJsonData) ? null
								: _cursor.getString(_cursorIndexOfOptionalJsonData);
						result = new SyncResult(syncResponse, syncTimeInMs, optionalJsonData);
						result.setId(_cursor.getInt(_cursorIndexOfId));
					}
					return result;
				} finally {
					_cursor.close();
				}
			}

			// The flow re-runs the query on every change, so the query is released only with the callable
			@Override
			protected void finalize() {
				_statement.release();
			}
		});
	}

	@Override
	public Object insertError(ErrorEntity entity, Continuation continuation) {
		// The true argument marks this as a write. The explicit transaction means any exception
		// from insert skips setTransactionSuccessful, so endTransaction rolls the change back.
		return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
			@Override
			public Unit call() {
				// beginTransaction, then setTransactionSuccessful only after the write, then
				// endTransaction in finally: this order is what makes the commit depend on the
				// insert succeeding.
				database.beginTransaction();
				try {
					errorInsertAdapter.insert(entity);
					database.setTransactionSuccessful();
					return Unit.INSTANCE;
				} finally {
					database.endTransaction();
				}
			}
		}, continuation);
	}

	@Override
	public Object recordResult(SyncResult result, Continuation continuation) {
		return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
			@Override
			public Unit call() {
				database.beginTransaction();
				try {
					// Replaces any stored result with the same id, so repeated calls with id 1
					// keep exactly one status row.
					syncResponseInsertAdapter.insert(result);
					database.setTransactionSuccessful();
					return Unit.INSTANCE;
				} finally {
					database.endTransaction();
				}
			}
		}, continuation);
	}

	@Override
	public Object upsertVersions(List entities, Continuation continuation) {
		return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
			@Override
			public Unit call() {
				database.beginTransaction();
				try {
					// Every record in the list is upserted in one transaction. Either all rows are
					// written or, if one fails, none are.
					displayDateInsertAdapter.insert(entities);
					database.setTransactionSuccessful();
					return Unit.INSTANCE;
				} finally {
					database.endTransaction();
				}
			}
		}, continuation);
	}

	@Override
	public Object deleteVersions(List dates, Continuation continuation) {
		return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
			@Override
			public Unit call() {
				database.beginTransaction();
				try {
					// Deletes each record by its key within one transaction. Records with no
					// matching row are passed over without error.
					displayDateDeleteAdapter.handleMultiple(dates);
					database.setTransactionSuccessful();
					return Unit.INSTANCE;
				} finally {
					database.endTransaction();
				}
			}
		}, continuation);
	}

	@Override
	public Object replaceVersions(List dates, List upsertDocuments, Continuation continuation) {
		// withTransaction opens one suspending transaction and runs the inherited replacement
		// inside it. Writes made there commit together, or roll back together if it throws.
		return RoomDatabaseKt.withTransaction(database, transactionContinuation ->
				runUpdate(dates, upsertDocuments, (Continuation) transactionContinuation), continuation);
	}

	/**
	 * This must call the inherited method. Calling replaceVersions here would reach the override
	 * again and recurse without end.
	 */
	private Object runUpdate(List dates, List upsertDocuments, Continuation continuation) {
		return super.replaceVersions(dates, upsertDocuments, continuation);
	}

	@Override
	public Object loadDocumentVersions(Continuation continuation) {
		// Reads every version record. The result is never null, and an empty table yields an empty
		// list.
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM documentDisplayDateTable", 0);
		final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
		return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<List>() {
			@Override
			public List call() {
				final Cursor _cursor = DBUtil.query(database, _statement, false, null);
				try {
					final int _cursorIndexOfDocId = CursorUtil.getColumnIndexOrThrow(_cursor, "docID");
					final int _cursorIndexOfDocMajor = CursorUtil.getColumnIndexOrThrow(_cursor, "docMajor");
					final int _cursorIndexOfDocMinor = CursorUtil.getColumnIndexOrThrow(_cursor, "docMinor");
					final int _cursorIndexOfUpdateState = CursorUtil.getColumnIndexOrThrow(_cursor, "documentUpdateState");
					final int _cursorIndexOfDisplayTime = CursorUtil.getColumnIndexOrThrow(_cursor, "displayTimeInMs");
					final List _result = new ArrayList<>(_cursor.getCount());
					while (_cursor.moveToNext()) {
						// The three key values are read as ints, matching the bindLong calls in
						// the insert adapter.
						final int docId = _cursor.getInt(_cursorIndexOfDocId);
						final int docMajor = _cursor.getInt(_cursorIndexOfDocMajor);
						final int docMinor = _cursor.getInt(_cursorIndexOfDocMinor);
						// State text outside NONE, NEW and UPDATED makes stateFromText throw,
						// which fails the whole read. A NULL state gives null text, and the switch
						// then throws NullPointerException.
						final ChangeType updateState = decodeState(ErrorSyncDao.this, _cursor.getString(_cursorIndexOfUpdateState));
						// A NULL display time stays null. It is not turned into 0.
						final Long displayTimeInMs = _cursor.isNull(_cursorIndexOfDisplayTime) ? null
								: Long.valueOf(_cursor.getLong(_cursorIndexOfDisplayTime));
						_result.add(new DocumentVersionRecord(docId, docMajor, docMinor, updateState, displayTimeInMs));
					}
					return _result;
				} finally {
					_cursor.close();
					_statement.release();
				}
			}
		}, continuation);
	}

	@Override
	public Object loadChangedVersions(Continuation continuation) {
		// Keeps only NEW or UPDATED rows that have a display time. For example, (7,1,2,NONE,500)
		// and (7,1,3,NEW,null) are left out, while (7,1,3,UPDATED,1000) is returned.
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(
				"SELECT * FROM documentDisplayDateTable WHERE (documentUpdateState = 'NEW' OR documentUpdateState = 'UPDATED') "
						+ "AND displayTimeInMs is not null", 0);
		final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
		return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<List>() {
			@Override
			public List call() {
				final Cursor _cursor = DBUtil.query(database, _statement, false, null);
				try {
					final int _cursorIndexOfDocId = CursorUtil.getColumnIndexOrThrow(_cursor, "docID");
					final int _cursorIndexOfDocMajor = CursorUtil.getColumnIndexOrThrow(_cursor, "docMajor");
					final int _cursorIndexOfDocMinor = CursorUtil.getColumnIndexOrThrow(_cursor, "docMinor");
					final int _cursorIndexOfUpdateState = CursorUtil.getColumnIndexOrThrow(_cursor, "documentUpdateState");
					final int _cursorIndexOfDisplayTime = CursorUtil.getColumnIndexOrThrow(_cursor, "displayTimeInMs");
					final List _result = new ArrayList<>(_cursor.getCount());
					while (_cursor.moveToNext()) {
						final int docId = _cursor.getInt(_cursorIndexOfDocId);
						final int docMajor = _cursor.getInt(_cursorIndexOfDocMajor);
						final int docMinor = _cursor.getInt(_cursorIndexOfDocMinor);
						// The same decoding rules as loadDocumentVersions apply, so a row with unreadable
						// state text fails the whole query.
						final ChangeType updateState = decodeState(ErrorSyncDao.this, _cursor.getString(_cursorIndexOfUpdateState));
						final Long displayTimeInMs = _cursor.isNull(_cursorIndexOfDisplayTime) ? null
								: Long.valueOf(_cursor.getLong(_cursorIndexOfDisplayTime));
						_result.add(new DocumentVersionRecord(docId, docMajor, docMinor, updateState, displayTimeInMs));
					}
					return _result;
				} finally {
					_cursor.close();
					_statement.release();
				}
			}
		}, continuation);
	}

	@Override
	public Object deleteAllVersions(Continuation continuation) {
		return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
			@Override
			public Unit call() {
				// The statement is acquired outside the transaction and released in the outer
				// finally, so it goes back to the pool even if beginTransaction throws.
				SupportSQLiteStatement _stmt = displayDateClearStatement.acquire();
				try {
					database.beginTransaction();
					try {
						// Removes every row of documentDisplayDateTable, after which loadDocumentVersions
						// returns an empty list.
						_stmt.executeUpdateDelete();
						database.setTransactionSuccessful();
						return Unit.INSTANCE;
					} finally {
						database.endTransaction();
					}
				} finally {
					displayDateClearStatement.release(_stmt);
				}
			}
		}, continuation);
	}

	@Override
	public Object deleteErrors(Continuation continuation) {
		return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
			@Override
			public Unit call() {
				// Same acquire, transaction and release pattern as deleteAllVersions, applied to
				// the error table.
				SupportSQLiteStatement _stmt = errorClearStatement.acquire();
				try {
					database.beginTransaction();
					try {
						// Removes every row of globalErrorTable, after which observers of
						// getStoredErrorsFlow receive an empty list.
						_stmt.executeUpdateDelete();
						database.setTransactionSuccessful();
						return Unit.INSTANCE;
					} finally {
						database.endTransaction();
					}
				} finally {
					errorClearStatement.release(_stmt);
				}
			}
		}, continuation);
	}

	@Override
	public Object deleteSyncResults(Continuation continuation) {
		return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
			@Override
			public Unit call() {
				// Same pattern again, for the sync result table.
				SupportSQLiteStatement _stmt = syncClearStatement.acquire();
				try {
					database.beginTransaction();
					try {
						// Removes every row of syncResponseTable, after which loadSyncResult and
						// getStatusFlow yield null.
						_stmt.executeUpdateDelete();
						database.setTransactionSuccessful();
						return Unit.INSTANCE;
					} finally {
						database.endTransaction();
					}
				} finally {
					syncClearStatement.release(_stmt);
				}
			}
		}, continuation);
	}

	/**
	 * Static bridge that lets the anonymous insert adapter reach the instance method through
	 * ErrorSyncDao.this.
	 */
	private static String encodeState(ErrorSyncDao errorSyncDao, ChangeType changeType) {
		return errorSyncDao.stateToText(changeType);
	}

	/**
	 * Static bridge used by both version readers to reach stateFromText from inside their
	 * callables.
	 */
	private static ChangeType decodeState(ErrorSyncDao errorSyncDao, String updateStateText) {
		return errorSyncDao.stateFromText(updateStateText);
	}

	/**
	 * These three strings are the stored form of ChangeType. stateFromText and the literal filter
	 * in loadChangedVersions must spell them the same way, or saved rows stop decoding or stop matching.
	 */
	private String stateToText(ChangeType updateState) {
		// A null state throws NullPointerException at this switch, before any case is tried.
		switch (updateState) {
			case NONE:
				return "NONE";
			case NEW:
				return "NEW";
			case UPDATED:
				return "UPDATED";
			default:
				throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + updateState);
		}
	}

	/**
	 * Matching is exact and case-sensitive, so "new" or " NEW" throws IllegalArgumentException,
	 * and null text throws NullPointerException at the switch.
	 */
	private ChangeType stateFromText(String updateText) {
		switch (updateText) {
			case "NONE":
				return ChangeType.NONE;
			case "NEW":
				return ChangeType.NEW;
			case "UPDATED":
				return ChangeType.UPDATED;
			default:
				throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + updateText);
		}
	}
}
