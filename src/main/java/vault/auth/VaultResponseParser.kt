/*
 * Turns a JSON authentication response into an AuthWithVaultResult. parseAuthResult first returns
 * any server error from ResponseParser, then uses parseVaultList to build the vault list and pick
 * the default, and reads the session and user IDs. It then checks the vault the caller asked for
 * against both. Key lookups accept alternative spellings, trying the first form before the second.
 */
package vault.auth

import app.cache.optValue
import app.response.ErrorCategory
import app.response.ResponseParser
import app.response.VaultError
import com.velmeria.vault.android.ims.core.error.VaultServerError
import com.velmeria.vault.android.ims.core.model.Vault
import org.json.JSONArray
import org.json.JSONObject

object VaultResponseParser {
    private fun parseVault(json: JSONObject): Vault {
        // A missing or non-numeric id makes toInt throw NumberFormatException instead of producing
        // an error result.
        val id = (optValue(json, "vaultID") ?: optValue(json, "id")).toString().toInt()
        val name = optValue(json, "name").toString()
        val url = (optValue(json, "dnsName") ?: optValue(json, "url")).toString()
        return Vault(id, name, url)
    }

    private fun getVaultsArray(json: JSONObject): JSONArray? {
        val vaults = optValue(json, "vaults")
        // vaultIds is used only when vaults is absent or not an array; a null result leaves the
        // list empty, which parseAuthResult turns into the 101020 error.
        return when (vaults) {
            is JSONArray -> vaults
            else -> when (val vaultIds = optValue(json, "vaultIds")) {
                is JSONArray -> vaultIds
                else -> null
            }
        }
    }

    fun parseAuthResult(jsonResponse: JSONObject, vault: Vault?): AuthWithVaultResult {
        // Only the first parsed error is returned; the rest are dropped.
        val errors = ResponseParser.parseResponse(jsonResponse)
        errors?.firstOrNull()?.let { firstError ->
            return AuthWithVaultResult.AuthWithVaultError(firstError)
        }

        val (vaults, defaultVault) = parseVaultList(jsonResponse)

        if (vaults.isEmpty()) {
            return AuthWithVaultResult.AuthWithVaultError(
                VaultError(
                    VaultServerError(101020),
                    ErrorCategory.defaultCategory()
                )
            )
        }

        if (defaultVault == null) {
            return AuthWithVaultResult.AuthWithVaultError(
                VaultError(
                    VaultServerError(101008),
                    ErrorCategory.defaultCategory()
                )
            )
        }

        val sessionId = getSessionId(jsonResponse)
        // optInt yields 0 when userId is missing or not numeric.
        val userId = jsonResponse.optInt("userId")

        if (vault != null) {
            // Example: with default id 5, a requested id of 5 and a session ID return the matched
            // result. A requested id of 3 that is in the list falls through to the session check
            // below. A requested id of 7 that is absent gives 101013. Matching ids without a
            // session ID also fall through and end in the final error.
            if (defaultVault.id == vault.id && sessionId != null) {
                return AuthWithVaultResult.CurrentVaultIdMatchedDefaultVault(sessionId, userId, defaultVault, vaults)
            } else {
                if (vaults.firstOrNull { it.id == vault.id } == null) {
                    return AuthWithVaultResult.AuthWithVaultError(
                        VaultError(
                            VaultServerError(101013),
                            ErrorCategory.defaultCategory()
                        )
                    )
                }
            }
        }

        // Reached when no vault was requested, or when the requested vault is in the list but is
        // not the default.
        if (sessionId != null) {
            return AuthWithVaultResult.CurrentVaultIdInListButNotMatchedDefaultVault(sessionId, userId, defaultVault, vaults)
        }

        return AuthWithVaultResult.AuthWithVaultError(
            VaultError(
                VaultServerError(101013),
                ErrorCategory.defaultCategory()
            )
        )
    }

    /**
     * defaultUrl takes precedence over vaultId, and its value is compared by equality with each
     * raw vault object's dnsName or id key. For example, vaultId 4 with vaults [{id 2}, {id 4}]
     * picks the second vault. If a key is present but nothing matches, or its value has the wrong
     * type, the default stays null and parseAuthResult returns 101008.
     */
    fun parseVaultList(jsonResponse: JSONObject): Pair<ArrayList<Vault>, Vault?> {
        val vaults = ArrayList<Vault>()
        val vaultsData = getVaultsArray(jsonResponse)

        var defaultVault: Vault? = null
        var uniqueIdProperty: String? = null
        var uniqueIdValue: Any? = null

        if (jsonResponse.has("defaultUrl")) {
            uniqueIdProperty = "dnsName"
            uniqueIdValue = optValue(jsonResponse, "defaultUrl") as? String
        } else if (jsonResponse.has("vaultId")) {
            uniqueIdProperty = "id"
            uniqueIdValue = optValue(jsonResponse, "vaultId") as? Int
        }

        vaultsData?.let {
            for (i in 0 until it.length()) {
                val vaultInList = it[i] as JSONObject
                val parsedVault = parseVault(vaultInList)

                // If several vaults match, the last one wins.
                if (!uniqueIdProperty.isNullOrEmpty() && uniqueIdValue != null &&
                    vaultInList.opt(uniqueIdProperty) == uniqueIdValue
                ) {
                    defaultVault = parsedVault
                }

                vaults.add(parsedVault)
            }
        }

        // Without a defaultUrl or vaultId, the first vault in the list is the default.
        if (uniqueIdProperty == null && vaults.size > 0) {
            defaultVault = vaults[0]
        }

        return Pair(vaults, defaultVault)
    }

    /**
     * Returns null when neither key holds a string value.
     */
    fun getSessionId(jsonResponse: JSONObject): String? {
        val sessionId = optValue(jsonResponse, "sessionid")
            ?: optValue(jsonResponse, "sessionId")
        return sessionId as? String
    }
}
