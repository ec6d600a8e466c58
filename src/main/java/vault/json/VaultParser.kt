/*
 * Decodes a JSON string into a Vault with kotlinx.serialization, skipping keys that Vault does not
 * declare instead of failing on them.
 */
package vault.json

import com.velmeria.vault.android.ims.core.model.Vault
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

object VaultParser {
    fun parse(str: String): Vault {
        // A new Json instance is built on every call.
        return Json(builderAction = JsonSettings).decodeFromString(Vault.serializer(), str)
    }

    private object JsonSettings : (JsonBuilder) -> Unit {
        override fun invoke(builder: JsonBuilder) {
            builder.ignoreUnknownKeys = true
        }
    }
}
