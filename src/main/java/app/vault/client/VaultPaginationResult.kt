/*
 * Result of queryAllPages: the merged array from all pages, or an error.
 */
package app.vault.client

import app.response.VaultError
import org.json.JSONArray

data class VaultPaginationResult(
    val json: JSONArray?,
    val error: VaultError?
)
