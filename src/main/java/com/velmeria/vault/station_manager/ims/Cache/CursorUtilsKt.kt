package com.velmeria.vault.station_manager.ims.Cache

import android.database.Cursor

/**
 * Integers are read with getLong and floats with getFloat, so wider stored floats are narrowed.
 * Null and unknown types give null.
 */
fun Cursor.getColumnValue(i: Int): Any?{
    return when(this.getType(i)){
        Cursor.FIELD_TYPE_BLOB -> this.getBlob(i)
        Cursor.FIELD_TYPE_FLOAT -> this.getFloat(i)
        Cursor.FIELD_TYPE_INTEGER -> this.getLong(i)
        Cursor.FIELD_TYPE_STRING -> this.getString(i)
        else ->null
    }
}

/**
 * If two columns share a name, the later one overwrites the earlier one in the map.
 */
fun Cursor.cursorToMap(): Map<String,Any?>
{
    return (0..this.columnCount - 1).map { i ->
        val colName = this.getColumnName(i)
        val colVal = this.getColumnValue(i)
        colName to colVal
    }.toMap()
}
