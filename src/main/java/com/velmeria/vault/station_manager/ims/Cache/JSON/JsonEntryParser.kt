package com.velmeria.vault.station_manager.ims.Cache.JSON

import com.velmeria.vault.android.ims.core.model.Vault
import entries.CacheEntry
import entries.EntryField
import org.json.JSONArray
import org.json.JSONObject

// a group of static functions used to parse and validate JSON
abstract class JsonEntryParser() {
    companion object {

        // Mapping a JSONArray to a list of cacheEntries
        fun parseResponses(
            jsonResponses: JSONArray,
            fields: Array<VaultJSONField>,
            vault: Vault
        ): Array<CacheEntry> {
            val entries = mutableListOf<CacheEntry>()
            // An empty array gives an empty range and an empty result. Every element must be a
            // JSONObject, or getJSONObject throws.
            for (i in 0..jsonResponses.length() - 1) {
                // Mapping individual JSONObjects that exist in JSONArray
                val jsonResponse = jsonResponses.getJSONObject(i)
                val entry = parseResponse(jsonResponse, fields, vault)
                entries.add(entry)
            }
            return entries.toTypedArray()
        }

        // Converts JSONObject to a CacheEntry data type
        fun parseResponse(
            json: JSONObject,
            fields: Array<VaultJSONField>,
            vault: Vault
        ): CacheEntry {
            val cacheEntryFields = mutableListOf<EntryField>()
            for (field in fields) {
                val value = field.extractValue(json)
                // Fields missing or null in the JSON get no EntryField, so an entry holds only the
                // values actually present.
                if (value != null) {
                    cacheEntryFields.add(EntryField(field, value))
                }
            }

            // stores the pre parsed json response for storage through cache
            val cacheEntryField = EntryField(VaultJSONField("__json", FieldType.TEXT), json)
            cacheEntryFields.add(cacheEntryField)

            val cacheEntry = CacheEntry(cacheEntryFields.toTypedArray(), vault, json)
            return cacheEntry
        }

        // Returns if each entry CacheEntry contains an identifier used for caching
        fun containsId(entries: Array<CacheEntry>): Boolean {
            // Stays false for an empty array, which makes cache() reject it.
            var containsId: Boolean = false
            // for now checks only first entry in a list of entries in order to determine id
            if (entries.size > 0) {
                for (field in entries[0].fields) {
                    // True only if the first JSON had a non-null "id", since null values are left
                    // out when parsing.
                    if (field.field.fieldName == "id") {
                        containsId = true
                    }
                }
            }
            return containsId
        }
    }
}
