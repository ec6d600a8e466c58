package vault.auth

import com.velmeria.vault.android.ims.core.model.Vault
import network.response.UserResponse

/**
 * Signs the user in at the login DNS and again against a single vault, keeping the session.
 */
interface SessionRepository : VaultAuth {
    suspend fun login(apiVersion: String, username: String, password: String, loginDns: String): UserResponse

    suspend fun authenticate(vault: Vault, apiVersion: String): UserResponse
}
