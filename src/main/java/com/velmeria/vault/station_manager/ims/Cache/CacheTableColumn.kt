/*
 * Describes one column by name, field type and constraint strings, with value equality that
 * CacheTable relies on when comparing tables and adding columns.
 */
package com.velmeria.vault.station_manager.ims.Cache

import com.velmeria.vault.station_manager.ims.Cache.JSON.FieldType

class CacheTableColumn(val name: String, val fieldType: FieldType, val constraints:Array<String>?)
{
    /**
     * Requires at least one constraint; for example ("id", t, "PRIMARY KEY") gives a one-element
     * array.
     */
    constructor(name: String, fieldType: FieldType, constraint: String, vararg constraints: String) : this(name, fieldType, arrayOf(constraint, *constraints))

    val isPrimaryKey:Boolean
        get()
        {
            if (constraints.isNullOrEmpty()){
                return false
            }

            // Only an element exactly equal to "PRIMARY KEY" counts; a combined string such as
            // "NOT NULL PRIMARY KEY" does not.
            return constraints.contains("PRIMARY KEY")
        }

    private fun constraintsMatch(ss: Array<String>,obj:CacheTableColumn):Boolean
    {
        for(i in ss.indices)
        {
           if (obj.constraints?.getOrNull(i) != ss[i])
               return false
        }
        return true
    }

    private fun sameColumn(obj:CacheTableColumn):Boolean
    {
        // Sizes are compared first, so null and empty constraint arrays differ, and
        // constraintsMatch only ever sees arrays of equal length.
        if (obj.name != this.name || obj.fieldType != this.fieldType || obj.constraints?.size != this.constraints?.size) {
            return false
        }
        else if(this.constraints == null){
            return obj.constraints == null
        }

        else{return constraintsMatch(this.constraints,obj)}


    }

    override fun equals(other: Any?): Boolean {
        if (other !is CacheTableColumn)
        {
            return false
        }
        return sameColumn(other)
    }

    override fun toString():String {

        return "name:${name}; sqlType:${fieldType.name}; constraints:${if (constraints != null) constraints.joinToString() else null}"
    }
}
