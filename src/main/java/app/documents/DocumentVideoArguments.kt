/*
 * Carries a vault document and three strings between screens by writing them to a Bundle under
 * fixed keys and reading them back; the document travels as its JSON text.
 */
package app.documents

import android.os.Bundle
import androidx.core.os.bundleOf
import app.cache2.VaultDocument

data class DocumentVideoArguments(

    override val vaultObject : VaultDocument,
    private val vaultStr : String,
    private val timeStart : String,
    private val navFrom : String
): DocumentScreenArgs() {

    override fun toBundle(): Bundle {
        return bundleOf(
            "VAULT_OBJECT_KEY" to vaultObject.json.toString(),
            "VAULT_STR_KEY" to vaultStr,
            "TIME_START_KEY" to timeStart,
            "NAV_FROM" to navFrom
        )
    }

    companion object {

        fun fromBundle(bundle: Bundle): DocumentVideoArguments? {
            // Any missing key makes the whole read return null rather than a partial object.
            val vaultObjectStr = bundle.getString("VAULT_OBJECT_KEY") ?: return null
            // Rebuilt from the JSON text that toBundle stored.
            val vaultObject = VaultDocument(vaultObjectStr)
            val vaultStr = bundle.getString("VAULT_STR_KEY") ?: return null
            val timeStart =  bundle.getString("TIME_START_KEY") ?: return null
            val navFrom = bundle.getString("NAV_FROM") ?: return null

            return DocumentVideoArguments(
                vaultObject,vaultStr, timeStart, navFrom
            )

        }
    }
}
