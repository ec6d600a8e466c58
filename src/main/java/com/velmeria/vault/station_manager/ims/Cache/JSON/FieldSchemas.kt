package com.velmeria.vault.station_manager.ims.Cache.JSON

import com.velmeria.vault.station_manager.ims.Cache.CacheTableColumn

// a group of static functions that handle what the schemas of VaultJSONCache should be
abstract class FieldSchemas {
    companion object {

        // changes fields to include an id Field
        fun withIdField(fields: Array<VaultJSONField>): Array<VaultJSONField> {
            val fieldNames = fields.map { field -> field.fieldName }
            // "id" is added as TEXT only when missing; an existing "id" keeps its declared type.
            // [name] becomes [name, id].
            return if (!fieldNames.contains("id")) {
                fields.plus(VaultJSONField("id", FieldType.TEXT))
            } else {
                fields
            }
        }

        // Parses all fields into column definitions and adds the __json column
        fun columnDefinitions(fields: Array<VaultJSONField>): MutableList<CacheTableColumn> {
            val fieldSchemas = toColumnList(fields)
            // "__json" always comes last, after the reversed field columns.
            fieldSchemas.add(CacheTableColumn("__json", FieldType.TEXT, null))
            return fieldSchemas
        }

        fun toColumnList(fields: Array<VaultJSONField>): MutableList<CacheTableColumn> {
            val columns = mutableListOf<CacheTableColumn>()
            for (field in fields) {
                // Inserting at index 0 reverses the order: [a, b, id] becomes [id, b, a].
                columns.add(0, field.toColumnDefinition())
            }
            return columns
        }
    }
}
