package app.audit

import com.velmeria.vault.android.ims.core.model.Vault

object AuditTrailBuilder {
    /**
     * The refreshed list replaces the stored one. The default vault gets the new session and user
     * id; every other vault keeps the session and user id it had in the stored list.
     */
    fun buildVaultList(
        oldVaults: List<Vault>?,
        newVaults: List<Vault>,
        sessionId: String,
        userId: String,
        defaultVaultId: Int
    ): List<Vault> {
        return newVaults.map { vault ->
            if (vault.id == defaultVaultId) {
                vault.sessionId = sessionId
                vault.userId = userId
            } else {
                oldVaults?.firstOrNull { it.id == vault.id }?.let { old ->
                    vault.sessionId = old.sessionId
                    vault.userId = old.userId
                }
            }
            vault
        }
    }
}
