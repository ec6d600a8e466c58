/*
 * Holds one row of table schema as read by CacheTable.queryTableInfo. Equality and hashing cover
 * all five fields, so schema rows can be compared or used as map and set keys.
 */
package com.velmeria.vault.station_manager.ims.Cache

class CacheTableInfo(val name:String, private val type:String, private val notNull:Boolean, private val defaultValue:String?, private val primaryKey:Boolean )
{
    override fun equals(other: Any?): Boolean
    {
        if (this === other) return true
        if (other !is CacheTableInfo) return false

        if (name != other.name) return false
        if (type != other.type) return false
        if (notNull != other.notNull) return false
        if (defaultValue != other.defaultValue) return false
        if (primaryKey != other.primaryKey) return false

        return true
    }

    override fun hashCode(): Int
    {
        var result = name.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + notNull.hashCode()
        // A null default contributes 0, which keeps hashing consistent with equals, where two null
        // defaults are equal.
        result = 31 * result + (defaultValue?.hashCode() ?: 0)
        result = 31 * result + primaryKey.hashCode()
        return result
    }

    override fun toString(): String {
        return "CacheTableInfo(name=$name, type=$type, isNotNull=$notNull, defaultValue=$defaultValue, isPrimaryKey=$primaryKey)"
    }
}
