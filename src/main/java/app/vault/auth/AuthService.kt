package app.vault.auth

import android.content.Context
import app.vault.client.VaultApi
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.android.ims.core.model.VaultUser

/**
 * Sign-in, vault switch and logout of the vault user, with the stored API version and login URL.
 */
interface AuthService {
    fun getCurrentUser(): VaultUser?

    fun findVaultVersion(vault: Vault): String?

    fun logout(vaultAPI: VaultApi, context: Context)

    fun setApiVersion(version: String): Boolean

    fun getApiVersion(): String

    fun setLoginUrl(dns: String)

    /**
     * With no stored login URL there is none to sign in to: the URL comes from the app's setting.
     */
    fun getLoginUrl(): String = ""

    suspend fun switchVault(vault: Vault): LoginResult

    suspend fun login(username: String, password: String): LoginResult
}
