/*
 * Represents either one where condition or one ordering, built only through the companion
 * factories, and renders it as SQL text with ? placeholders plus a matching argument list. For
 * orderings the value slot holds the row limit instead of a comparison value.
 */
package com.velmeria.vault.station_manager.ims.Cache

import operators.ComparisonOperator
import operators.Operator
import operators.OrderDirection

class VaultQueryCriteria private constructor(private val field:String, val operator: Operator, private val value:Any ){

    companion object
    {
        fun equalTo(field:String, value:Any): VaultQueryCriteria = VaultQueryCriteria(field, ComparisonOperator.EQUALS, value)
        fun inList(field:String, value:List<Any>): VaultQueryCriteria = VaultQueryCriteria(field, ComparisonOperator.IN, value)
        fun inSet(field:String, value:Set<Any>): VaultQueryCriteria = VaultQueryCriteria(field, ComparisonOperator.IN, value)
        fun isNot(field:String, value:Any): VaultQueryCriteria = VaultQueryCriteria(field,ComparisonOperator.IS_NOT,value)
        fun like(field:String, value:Any):VaultQueryCriteria = VaultQueryCriteria(field, ComparisonOperator.LIKE,  value)

        fun ascending(field:String,limit:Int): VaultQueryCriteria = VaultQueryCriteria(field, OrderDirection.ASC, limit)
        fun descending(field:String,limit:Int): VaultQueryCriteria = VaultQueryCriteria(field, OrderDirection.DESC, limit)

    }

    /**
     * The row limit of an ordering; VaultQuery writes it once after all orderings.
     */
    internal val limit: Int
        get() = value as Int

    fun toArgs():Array<String>
    {
        val `val` = value;

        val args =  mutableListOf<String>()

        // Orderings bind no comparison value, and this returns a single empty string.
        if (operator is OrderDirection){
           return arrayOf("")
        }

        when(operator){
            // Produces one string per element, so a two-item list yields two arguments for the two
            // placeholders that toSql writes.
            ComparisonOperator.IN -> {
                if ((`val` is Collection<*>) && `val`.isNotEmpty()) {
                    `val`.forEach {
                        args.add(it.toString())
                    }
                }
            }
            ComparisonOperator.LIKE -> {
                // Wraps the value in percent wildcards so the pattern matches it anywhere in the
                // text.
                args.add("%%${`val`}%%")
            }
            else -> {
                args.add(`val`.toString())
            }
        }

        return args.toTypedArray()
    }

   fun toSql() :String{
        var sql = ""
        when (operator)
        {
            ComparisonOperator.IN -> {
                var inList = "( "
                if((value is Collection<*>) && (value.isNotEmpty())){
                    // For example, two values give "(  ?, ?,", and dropLast removes the trailing
                    // comma before the closing parenthesis.
                    value.forEach{ inList+=" ?," }
                }

                sql += "$field ${operator.sqlText()} ${inList.dropLast(1)} )"
            }
            OrderDirection.DESC,OrderDirection.ASC -> {
                // The limit is not part of one ordering; VaultQuery adds it after the last one.
                sql += "$field ${operator.sqlText()} "
            }
            else -> {sql += "$field ${operator.sqlText()} ? "}
        }
        return sql
    }

}
