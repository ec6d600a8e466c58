/*
 * Base type for document screen arguments; each subtype writes itself to a Bundle, and fromBundle
 * restores one by trying each known kind.
 */
package app.documents

import android.os.Bundle
import app.cache2.VaultDocument

abstract class DocumentScreenArgs {
    abstract val vaultObject: VaultDocument
    abstract fun toBundle(): Bundle

    companion object {
        fun fromBundle(bundle: Bundle?): DocumentScreenArgs? {
            if (bundle == null) {
                return null
            }

            val pdfArgs = DocumentPdfArguments.fromBundle(bundle)
            val videoArgs = DocumentVideoArguments.fromBundle(bundle)

            // Both parsers run, but a PDF result takes precedence over a video result.
            return pdfArgs ?: videoArgs
        }
    }
}
