package entries

import com.velmeria.vault.android.ims.core.model.Vault
import org.json.JSONObject

/**
 * A JSON object held in a VaultJSONCache, with the values of its cached fields.
 */
class CacheEntry(val fields: Array<EntryField>, val vault: Vault, val json: JSONObject) {

    /**
     * The value of the field with this name, or null when the entry has no such field.
     */
    fun getFieldValue(fieldName: String): Any? = fields.firstOrNull { it.field.fieldName == fieldName }?.value

    operator fun get(fieldName: String): Any? = getFieldValue(fieldName)
}
