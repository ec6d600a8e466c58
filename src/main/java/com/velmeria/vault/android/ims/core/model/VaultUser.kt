/*
 * Serializable user holding a list of vaults, parsed from and rendered to JSON; equality compares
 * the username and the vault list, and the list comparison in turn uses Vault equality.
 */
package com.velmeria.vault.android.ims.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
class VaultUser(
    val username: String,
    val vaults: List<Vault>
) {
    companion object {
        /**
         * Any decoding exception is swallowed, so malformed input yields null instead of throwing.
         */
        fun fromJson(str: String): VaultUser? {
            var vn: VaultUser? = null
            try {
                vn = Json.decodeFromString(serializer(), str)
            } catch (e: Exception) {
            }
            return vn
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VaultUser) return false
        if (username != other.username) return false
        if (vaults != other.vaults) return false
        return true
    }

    override fun hashCode(): Int {
        // Combines both compared fields, so users that are equal always get equal hashes.
        return 31 * username.hashCode() + vaults.hashCode()
    }

    override fun toString(): String {
        return Json.encodeToString(serializer(), this)
    }
}
