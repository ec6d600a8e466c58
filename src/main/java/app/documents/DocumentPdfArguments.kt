/*
 * Carries a vault document plus three string fields between screens by flattening them into a
 * Bundle of strings and reading them back. toBundle and fromBundle use the same four private keys,
 * so a bundle written by toBundle restores every field.
 */
package app.documents

import android.os.Bundle
import androidx.core.os.bundleOf
import app.cache2.VaultDocument

data class DocumentPdfArguments(
    override val vaultObject: VaultDocument,
    val vaultStr: String,
    val pageStart: String,
    val navFrom: String,
) : DocumentScreenArgs() {
    override fun toBundle() : Bundle {
        return bundleOf(
            VAULT_OBJECT_KEY to vaultObject.json.toString(),
            VAULT_STR_KEY to vaultStr,
            PAGE_START_KEY to pageStart,
            NAV_FROM to navFrom
        ) }

    companion object {
        private const val VAULT_OBJECT_KEY = "VAULT_OBJECT_KEY"
        private const val VAULT_STR_KEY = "VAULT_STR_KEY"
        private const val PAGE_START_KEY = "PAGE_START_KEY"
        private const val NAV_FROM = "NAV_FROM"

        /**
         * Returns null as soon as any of the four keys is absent, so a partial bundle yields no
         * arguments instead of defaults.
         */
        fun fromBundle(bundle: Bundle): DocumentPdfArguments? {
            // The document travels as its JSON text and is rebuilt by passing that string to the
            // VaultDocument constructor.
            val docObj = bundle.getString(VAULT_OBJECT_KEY)?.let { VaultDocument(it) } ?: return null
            val docStr = bundle.getString(VAULT_STR_KEY) ?: return null
            val pageStart = bundle.getString(PAGE_START_KEY) ?: return null
            val docFrom = bundle.getString(NAV_FROM) ?: return null

            return DocumentPdfArguments(
                vaultObject = docObj,
                vaultStr = docStr,
                pageStart = pageStart,
                navFrom = docFrom
            )
        }

    }

}
