/*
 * Parses a flat array of criteria and AND/OR operators into a query and renders it as SQL where
 * and order-by text plus bound arguments. create runs parseComponents, which separates ordering
 * criteria from where criteria and checks that the rest alternate. It then hands the three arrays
 * to a constructor, which a subclass can supply. whereClause and whereArgs belong together, since
 * the arguments fill the ? placeholders in clause order.
 */
package com.velmeria.vault.station_manager.ims.Cache

import operators.LogicalOperator
import operators.OrderDirection

open class VaultQuery protected constructor(private val whereCriteria:Array<VaultQueryCriteria>,private var orderByCriteria:Array<VaultQueryCriteria>, private val operators:Array<LogicalOperator> )
{
    companion object {

        // Where criteria and AND/OR operators must alternate; order-by criteria may appear anywhere
        private fun parseComponents(expressionComponents: Array<Any>) : Triple<MutableList<VaultQueryCriteria>,MutableList<VaultQueryCriteria>,MutableList<LogicalOperator> >? {
            val whereCriteriaList = mutableListOf<VaultQueryCriteria>()
            val operatorsList = mutableListOf<LogicalOperator>()
            val orderByCriteriaList = mutableListOf<VaultQueryCriteria>()

            // Counts only where components, so ordering criteria can sit anywhere without shifting
            // the alternation.
            var i = 0
            for( component in expressionComponents)
            {
                if (component is VaultQueryCriteria && component.operator is OrderDirection)
                {
                    orderByCriteriaList.add(component)
                    continue
                }

                if(i% 2 == 0){
                    if(  component is VaultQueryCriteria){
                        whereCriteriaList.add(component)
                    }
                    else{
                        return null
                    }
                }
                else{
                    if(component is LogicalOperator){
                        if( (component == LogicalOperator.AND) || (component == LogicalOperator.OR)){
                            operatorsList.add(component)
                        }
                        else{
                            return null
                        }
                    }
                    else{return null}
                }
                i++
            }
            // An even, non-zero count means the last component was an operator; [c1, AND] gives i
            // = 2 and fails, while [c1, AND, c2] gives 3 and passes. An empty array passes with
            // three empty lists.
            if (i > 0 && i % 2 == 0) return null
            return Triple(whereCriteriaList,orderByCriteriaList,operatorsList)
        }

        fun create(expressionComponents: Array<Any>): VaultQuery?
        {
          return create(expressionComponents, ::VaultQuery)
        }

        fun create(expressionComponents: Array<Any>, ctor:(whereCriteria:Array<VaultQueryCriteria>,orderByCriteria:Array<VaultQueryCriteria>, operators:Array<LogicalOperator>) -> VaultQuery): VaultQuery? =
            parseComponents(expressionComponents)?.run {
                ctor(this.first.toTypedArray(), this.second.toTypedArray(), this.third.toTypedArray())
            }
    }
    val whereClause:String?
        get(){
            if (whereCriteria.isNotEmpty()){
                var cls = ""
                // Appends criterion i, then operator i's name and a space; with two criteria and
                // one operator, nothing follows the last criterion.
                for ( i in whereCriteria.indices)
                {
                    cls += whereCriteria[i].toSql()
                    if (i < operators.size){
                        cls += operators[i].name + " "
                    }
                }

                return cls
            }
            else return null
        }

    val whereArgs:Array<String>
        get(){
            val args = mutableListOf<String>()
            // Arguments are gathered in criterion order so they line up with the ? placeholders in
            // whereClause.
            for ( i in whereCriteria.indices)
            {
                args.addAll(whereCriteria[i].toArgs())
            }

           return args.toTypedArray()
        }

    /**
     * Joins the SQL of each order-by criterion with commas and ends with the smallest of their
     * limits. Null when there are none.
     */
    val orderByClause:String?
    get(){
        if (orderByCriteria.isNotEmpty())
        {
            var orderByClause = ""
            for( i in orderByCriteria.indices)
            {
                if (i > 0) orderByClause += ", "
                orderByClause += orderByCriteria[i].toSql()
            }
            // For example, orderings on a with limit 10 and on b with limit 5 end in "LIMIT 5 ".
            return orderByClause + "LIMIT ${orderByCriteria.minOf { it.limit }} "
        }
        else{
            return null
        }
    }



}
