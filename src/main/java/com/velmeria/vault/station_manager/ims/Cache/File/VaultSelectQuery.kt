package com.velmeria.vault.station_manager.ims.Cache.File

import app.operators.LogicalOperator
import com.velmeria.vault.station_manager.ims.Cache.VaultQuery
import com.velmeria.vault.station_manager.ims.Cache.VaultQueryCriteria

class VaultSelectQuery(
    whereCriteria: Array<VaultQueryCriteria>,
    orderByCriteria: Array<VaultQueryCriteria>,
    operators: Array<LogicalOperator>,
) : VaultQuery(whereCriteria, orderByCriteria, operators) {

    companion object {

        /**
         * The cast holds only if createQuery returns the object made by the given constructor
         * reference.
         */
        fun create(expressionComponents: Array<Any>): VaultSelectQuery {
            return VaultQuery.createQuery(
                expressionComponents,
                ::VaultSelectQuery
            ) as VaultSelectQuery
        }
    }

}
