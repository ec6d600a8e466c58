/*
 * Vault request for file content, sent as GET with an octet-stream content type unless overridden,
 * and never with a property converter.
 */
package vault.request

import com.velmeria.vault.android.ims.core.model.Vault
import java.io.File
import java.io.OutputStream

/**
 * Holds the target file, plus an optional progress callback and output stream.
 */
class FileDownloadRequest(
    vault: Vault,
    endpoint: String,
    params: Map<*, *>? = null,
    apiVersion: String = "v22.3",
    val file: File,
    val progressListener: ((Long, Long) -> Unit)? = null,
    val outputStream: OutputStream? = null,
    method: HttpMethod = HttpMethod.GET,
    contentType: String = "application/octet-stream;charset=UTF-8",
) : VaultRequest(contentType, vault, endpoint, null, params, method, apiVersion)
