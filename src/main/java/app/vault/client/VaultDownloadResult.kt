/*
 * Result of downloadFile: either the saved file and its type, or an error.
 */
package app.vault.client

import app.response.VaultError
import java.io.File

data class VaultDownloadResult(
    val file: File?,
    val mimeType: String?,
    val error: VaultError?
)
