/*
 * Serializable vault record whose equality uses only id, name and url, ignoring the mutable userId
 * and sessionId; toString renders it as JSON.
 */
package com.velmeria.vault.android.ims.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
class Vault(
    val id: Int,
    val name: String,
    val url: String,
    var userId: String? = null,
    var sessionId: String = ""
) {
    override fun equals(other: Any?): Boolean {
        return other is Vault && id == other.id && name == other.name && url == other.url
    }

    /**
     * Equal vaults always share an id, so this stays consistent with equals.
     */
    override fun hashCode(): Int {
        return id
    }

    override fun toString(): String {
        return Json.encodeToString(serializer(), this)
    }
}
