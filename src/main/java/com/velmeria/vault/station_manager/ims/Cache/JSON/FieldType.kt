/*
 * Names the three column types a cached JSON field can have and parses them from their exact
 * names.
 */
package com.velmeria.vault.station_manager.ims.Cache.JSON

enum class FieldType {
    INTEGER,
    TEXT,
    NUMBER;

    companion object {
        /**
         * Matching is case-sensitive, so a string such as "text" throws.
         */
        fun fromString(type: String): FieldType {
            return when(type) {
                "NUMBER"-> FieldType.NUMBER
                "INTEGER" -> FieldType.INTEGER
                "TEXT" -> FieldType.TEXT
                else -> throw Exception("Invalid Type $type")
            }
        }
    }
}
