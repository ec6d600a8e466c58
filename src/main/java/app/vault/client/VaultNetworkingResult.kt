/*
 * Result of one request: a JSON object and/or a VaultError.
 */
package app.vault.client

import app.response.VaultError
import org.json.JSONObject

data class VaultNetworkingResult(
    val json: JSONObject?,
    val error: VaultError?
)
