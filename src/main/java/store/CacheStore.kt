package store

import android.content.ContentValues
import android.database.Cursor
import com.velmeria.vault.station_manager.ims.Cache.CacheTableColumn
import net.zetetic.database.sqlcipher.SQLiteDatabase

/**
 * The SQL statements behind CacheTable. Table and column names come from the cache classes; every
 * value is bound as a parameter.
 */
object CacheStore {

    fun tableExists(name: String, db: SQLiteDatabase): Boolean {
        db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", arrayOf(name)).use {
            return it.count > 0
        }
    }

    /**
     * One row per column, with the columns name, type, notnull, dflt_value and pk.
     */
    fun queryTableInfo(name: String, db: SQLiteDatabase): Cursor = db.rawQuery("PRAGMA table_info(\"$name\")", null)

    fun createTable(name: String, columns: Array<CacheTableColumn>, db: SQLiteDatabase) {
        if (columns.isEmpty()) return
        // The key is declared at table level, so that it may span several columns.
        val definitions = columns.map { column ->
            (listOf("\"${column.name}\"", column.fieldType.name) + column.constraints.orEmpty().filter { it != "PRIMARY KEY" }).joinToString(" ")
        }
        val keys = columns.filter { it.isPrimaryKey }.joinToString(", ") { "\"${it.name}\"" }
        val keyClause = if (keys.isEmpty()) "" else ", PRIMARY KEY ($keys)"
        db.execSQL("CREATE TABLE IF NOT EXISTS \"$name\" (${definitions.joinToString(", ")}$keyClause)")
    }

    fun dropTable(name: String, db: SQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS \"$name\"")
    }

    /**
     * Creates the table with this column when it does not exist yet.
     */
    fun addColumn(name: String, column: CacheTableColumn, db: SQLiteDatabase) {
        if (tableExists(name, db)) {
            // SQLite cannot add a key or NOT NULL column without a default to an existing table.
            db.execSQL("ALTER TABLE \"$name\" ADD COLUMN \"${column.name}\" ${column.fieldType.name}")
        } else {
            createTable(name, arrayOf(column), db)
        }
    }

    /**
     * Sets the column to the first value on every row.
     */
    fun updateColumn(name: String, column: CacheTableColumn, values: Array<Any?>, db: SQLiteDatabase) {
        db.execSQL("UPDATE \"$name\" SET \"${column.name}\" = ?", arrayOf(values.firstOrNull()))
    }

    /**
     * A row with the same primary key is replaced.
     */
    fun insert(name: String, values: Map<String, Any?>, db: SQLiteDatabase) {
        val contentValues = ContentValues()
        for ((key, value) in values) {
            when (value) {
                null -> contentValues.putNull(key)
                is String -> contentValues.put(key, value)
                is Int -> contentValues.put(key, value)
                is Long -> contentValues.put(key, value)
                is Double -> contentValues.put(key, value)
                is Float -> contentValues.put(key, value)
                is Boolean -> contentValues.put(key, value)
                is ByteArray -> contentValues.put(key, value)
                else -> contentValues.put(key, value.toString())
            }
        }
        db.insertWithOnConflict(name, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Each array holds the values of the key columns, in the order of keyColumns.
     */
    fun deleteByPrimaryKeys(name: String, keyColumns: List<CacheTableColumn>, pkValueLists: List<Array<out Any?>>, db: SQLiteDatabase) {
        if (keyColumns.isEmpty()) return
        val whereClause = keyColumns.joinToString(" AND ") { "\"${it.name}\" = ?" }
        for (values in pkValueLists) {
            db.delete(name, whereClause, values.map { it?.toString() }.toTypedArray())
        }
    }

    fun delete(name: String, selection: String?, selectionArgs: Array<String>, db: SQLiteDatabase) {
        db.delete(name, selection, selectionArgs)
    }

    fun query(name: String, selection: String?, selectionArgs: Array<String>, sortOrder: String?, db: SQLiteDatabase): Cursor =
        db.query(name, null, selection, selectionArgs, null, null, sortOrder)

    fun truncate(name: String, db: SQLiteDatabase) {
        db.delete(name, null, null)
    }

    /**
     * Drops the table; the next setup creates it again from the current columns.
     */
    fun resetTable(name: String, db: SQLiteDatabase) {
        dropTable(name, db)
    }
}
