package com.velmeria.vault.station_manager.ims.Cache.File

import operators.LogicalOperator
import com.velmeria.vault.station_manager.ims.Cache.VaultQuery
import com.velmeria.vault.station_manager.ims.Cache.VaultQueryCriteria

class VaultSelectQuery(
    whereCriteria: Array<VaultQueryCriteria>,
    orderByCriteria: Array<VaultQueryCriteria>,
    operators: Array<LogicalOperator>,
) : VaultQuery(whereCriteria, orderByCriteria, operators) {

    companion object {

        /**
         * The cast holds only if create returns the object made by the given constructor
         * reference. Null when the components are not a valid query.
         */
        fun create(expressionComponents: Array<Any>): VaultSelectQuery? {
            return VaultQuery.create(
                expressionComponents,
                ::VaultSelectQuery
            ) as VaultSelectQuery?
        }
    }

}
