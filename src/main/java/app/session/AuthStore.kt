package app.session

import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.android.ims.core.model.VaultUser

/**
 * The signed-in user (with each vault's session id), the password, the login DNS and the API
 * version, kept in a KeyValueStore.
 */
interface AuthStore {
    fun clearSession()

    fun getVaultUser(): VaultUser?

    fun saveLogin(username: String, password: String, vaults: List<Vault>)

    fun getPassword(): String?

    fun setApiVersion(apiVersion: String)

    fun getApiVersion(): String?

    /** The session id stored for [vault], sent as its Authorization header. */
    fun getVaultDns(vault: Vault): String?

    fun getLoginDns(): String?

    fun setLoginDns(loginDns: String)
}
