/*
 * Wraps one named table in the SQLCipher database, keeping its column definitions in memory and
 * passing schema and row work to CacheStore under that name. Schema reads go through
 * queryTableInfo, which turns the table-info cursor into CacheTableInfo rows; getColumnNames and
 * addColumn build on it. Query, delete and findByPrimaryKey take a VaultQuery and pass on its
 * where clause, arguments and order clause. orderedColumns and columns are one shared list, so
 * addColumn and resetTable change what createTable and primaryKeyColumns see afterwards.
 */
package com.velmeria.vault.station_manager.ims.Cache

import android.database.Cursor
import store.CacheStore
import net.zetetic.database.sqlcipher.SQLiteDatabase
import operators.LogicalOperator
import galnotro.GalnoTro

class CacheTable(private val name: String, orderedColumns:List<CacheTableColumn>)
{
    // A copy of the list passed in, which may be read-only; columns below shares it.
    private val orderedColumns: MutableList<CacheTableColumn> = orderedColumns.toMutableList()

    /**
     * Compares columns pairwise in order and indexes obj without a bounds check, so tableEquals
     * must confirm equal sizes before calling it.
     */
    private fun columnsEqual(obj: CacheTable):Boolean
    {
        orderedColumns.forEachIndexed  { i, v ->
            if (obj.orderedColumns[i] != v)
                return false
        }
        return true
    }

    private fun tableEquals(obj: CacheTable):Boolean
    {
        if (obj.name != name)
            return false
        else if (orderedColumns.size != obj.orderedColumns.size)
            return false
        else
            return columnsEqual(obj)
    }

    /**
     * Two tables are equal when their names match and their columns are equal position by position
     * under CacheTableColumn.equals.
     */
    override fun equals(other: Any?): Boolean
    {
        if(other !is CacheTable)
            return false
        else
            return tableEquals(other)
    }

    // Shares orderedColumns, so added or removed columns show up there too
    private var columns: MutableList<CacheTableColumn> = this.orderedColumns

    /**
     * Reads names from the stored schema rather than the in-memory list, so it reflects what the
     * table really holds.
     */
    fun getColumnNames(db:SQLiteDatabase):Array<String> = queryTableInfo(db).map { it.name }.toTypedArray()

   private fun tableExistsByName(name:String,db:SQLiteDatabase):Boolean
    {
        return CacheStore.tableExists(name, db)
    }

    val  primaryKeyColumns:List<CacheTableColumn>
        get() = columns.filter { it.isPrimaryKey }

    fun getStringOrNull(cursor: Cursor, index:Int):String?
    {
        if (cursor.isNull(index)){
            return null
        }
        else{return  cursor.getString(index)}
    }

    /**
     * Rows lacking a name or type are skipped. On any exception the error is logged and the rows
     * read so far are returned; the cursor is closed on both paths.
     */
    fun queryTableInfo(db:SQLiteDatabase):Array<CacheTableInfo>
    {
        val cur = CacheStore.queryTableInfo(name,db)

        val tableInfos = mutableListOf<CacheTableInfo>()

        try{
            while(cur.moveToNext())
            {
                val nameIndex = cur.getColumnIndex("name")
                val typeIndex = cur.getColumnIndex("type")
                val notNullIndex = cur.getColumnIndex("notnull")
                val defaultValueIndex = cur.getColumnIndex("dflt_value")
                val primaryKeyIndex = cur.getColumnIndex("pk")

                val name = getStringOrNull(cur,nameIndex)
                val type = getStringOrNull(cur, typeIndex)
                val defaultVal = getStringOrNull(cur, defaultValueIndex)
                // These fields come back as integers. notnull is true only when exactly 1; pk holds
                // the key position, so any value above 0 marks a primary key column.
                val notNull = cur.getInt(notNullIndex) == 1
                val primaryKey = cur.getInt(primaryKeyIndex) > 0

                if (name != null && type != null)
                {
                    val d = CacheTableInfo(name, type, notNull, defaultVal, primaryKey)
                    tableInfos += d
                }
            }
            cur.close()
        }
        catch(e:Exception)
        {
            GalnoTro.logDebug("ERROR Getting table information $e")
            cur.close()
        }

       return tableInfos.toTypedArray()
    }

    fun createTable(db:SQLiteDatabase)
    {
        CacheStore.createTable(name,this.orderedColumns.toTypedArray(), db)
    }

    fun dropTable(db: SQLiteDatabase)
    {
        CacheStore.dropTable(name, db)
    }

    fun tableExists(db:SQLiteDatabase):Boolean
    {
        return CacheStore.tableExists(name,db)
    }

    private fun addColumnIfMissing(db: SQLiteDatabase, column: CacheTableColumn) {
        // Checks the stored schema, so a column the table already has is not added a second time.
        val columns = getColumnNames(db)
        if(!columns.contains(column.name)){
            CacheStore.addColumn(name,column, db)
        }
    }

    /**
     * The in-memory list is updated first, which matters when the table is missing: createTable
     * then already includes col, and the following addColumnIfMissing finds it present and does
     * nothing. A column equal by name, type and constraints is not added to the list twice.
     */
    fun addColumn(col: CacheTableColumn, db:SQLiteDatabase) {
        if (!columns.contains(col))
        {
            columns.add(col)
        }

        val exists = tableExistsByName(this.name, db)
        if(exists)
        {
            addColumnIfMissing(db,col)
        }
        else
        {
            createTable(db)
            addColumnIfMissing(db, col)
        }
    }

    /**
     * Only columns known in memory are updated; an unknown name does nothing.
     */
    fun updateColumn(colName: String, values: Array<Any?>, db:SQLiteDatabase) {
        var col = orderedColumns.find { it.name == colName }
        if(col != null){
            CacheStore.updateColumn(name, col, values, db)
        }
    }

    fun insert(values:Map<String,Any?>, db: SQLiteDatabase) {
        CacheStore.insert(name,values,db)
    }
    /**
     * Passes the primary key columns in declaration order alongside the value arrays.
     */
    fun deleteByPrimaryKeys(pkValueLists: List<Array<out Any?>>, db: SQLiteDatabase)
    {
        CacheStore.deleteByPrimaryKeys(name, this.primaryKeyColumns, pkValueLists, db)
    }
    fun query(query: VaultQuery, db:SQLiteDatabase): Cursor
    {
        val selection = query.whereClause
        val selectionArgs = query.whereArgs
        val sortOrder = query.orderByClause
        return CacheStore.query(name, selection, selectionArgs, sortOrder, db)
    }

    fun delete(query: VaultQuery, db:SQLiteDatabase)
    {
        CacheStore.delete(name, query.whereClause, query.whereArgs, db)
    }

    /**
     * Joins one equality per entry with AND; for example {id=5, kind=a} gives [id equals 5, AND,
     * kind equals a, AND], and dropLast removes the trailing AND. A null value throws at the
     * non-null assertion. An empty map gives a query with no where clause. When several rows
     * match, only the first is returned.
     */
    fun findByPrimaryKey(pkValues: Map<String,Any?>, db:SQLiteDatabase): Map<String,Any?>?
    {
        val criteria = pkValues.flatMap { listOf(VaultQueryCriteria.equalTo(it.key,it.value!!), LogicalOperator.AND)}.dropLast(1)
        val query = VaultQuery.create(criteria.toTypedArray()) ?: return null
        val res = query(query,db)

        if (res.count != 1){
            val count = res.count
        }

        if (res.count == 0){
            res.close()
            return null
        }

        // Moves onto the first row so cursorToMap reads it.
        res.moveToNext()
        val record = res.cursorToMap()

        res.close()

        return record

    }

    fun truncate(db:SQLiteDatabase) = CacheStore.truncate(name, db)

    fun resetTable(db: SQLiteDatabase)
    {
        CacheStore.resetTable(name, db)
        // Also empties orderedColumns, since both names refer to one list; primaryKeyColumns stays
        // empty until columns are added again.
        columns.removeAll {true}
    }

}
