package network

import app.session.DocumentRepository
import app.response.ErrorCategory
import app.response.VaultError
import app.session.AuthStore
import com.velmeria.vault.android.ims.core.error.AuthError
import com.velmeria.vault.android.ims.core.error.VaultServerError
import com.velmeria.vault.android.ims.core.model.Vault
import org.json.JSONObject
import vault.auth.AuthWithVaultResult
import vault.auth.AuthWithVaultResult.AuthWithVaultError
import vault.auth.AuthWithVaultResult.CurrentVaultIdMatchedDefaultVault
import vault.auth.AuthWithVaultResult.CurrentVaultIdInListButNotMatchedDefaultVault
import vault.auth.VaultResponseParser

/**
 * Authentication service for Vault API authentication
 */
internal class AuthService(
    private val vaultAPI: DocumentRepository,
    private val getAuthURL: () -> String,
    private val authStore: AuthStore,
    private val persistAuthInfo: (CurrentVaultIdMatchedDefaultVault) -> Unit
) {
    /**
     * Checks if an error is an authentication error
     *
     * @param error The VaultError to check
     * @return true if it's an authentication error
     */
    fun isAuthError(error: VaultError?): Boolean {
        // A null error is never an auth error.
        return error?.let { it.errorType == AuthError(100001) } ?: false
    }

    /**
     * Authenticates with Vault
     *
     * @param vault The vault to authenticate with
     * @return AuthWithVaultResult containing session information
     */
    suspend fun authenticate(
        username: String,
        password: String,
        vault: Vault
    ): AuthWithVaultResult {
        // Falls back to the initial API version when none is saved
        val apiVersion = authStore.getApiVersion() ?: "v22.3"

        val response = vaultAPI.authenticateAtVault(
            "auth",
            apiVersion,
            username,
            password,
            vault
        )

        // Success needs both no errors and parsed data. A clean response with no data maps to a
        // fixed server error.
        return if (response.hasNoErrors() && response.data != null) {
            VaultResponseParser.parseAuthResult(
                response.data as JSONObject,
                vault
            )
        } else {
            if (!response.hasNoErrors()) {
                AuthWithVaultError(response.getError())
            } else {
                val error = VaultError(
                    VaultServerError(101013),
                    ErrorCategory.current()
                )
                AuthWithVaultError(error)
            }
        }
    }

    /**
     * Refreshes an existing session
     *
     * @param vault The vault to refresh session for
     * @return AuthWithVaultResult with new session information
     */
    suspend fun refreshSession(vault: Vault): AuthWithVaultResult {
        val username = authStore.getVaultUser()?.username
        val password = authStore.getPassword()
        val authUrl = getAuthURL()

        // Without a stored username or password, no request is sent and the error carries no
        // cause.
        if (username == null || password == null) {
            return AuthWithVaultError(null)
        }

        val response = vaultAPI.requestAccessToken(
            authUrl,
            username,
            password
        )

        return if (response.hasNoErrors() && response.data != null) {
            val result = VaultResponseParser.parseAuthResult(
                response.data as JSONObject,
                vault
            )
            // Only a result that matches the current vault is persisted. Any other non-error
            // result is returned unchanged.
            when (result) {
                is CurrentVaultIdMatchedDefaultVault -> {
                    persistAuthInfo(result)
                    result
                }

                is CurrentVaultIdInListButNotMatchedDefaultVault -> {
                    // The session id returned for another vault is passed where authenticate
                    // expects the password. The new result is persisted only if it matches the
                    // current vault.
                    val authResult = authenticate(
                        username,
                        result.sessionId,
                        vault
                    )
                    if (authResult is CurrentVaultIdMatchedDefaultVault) {
                        persistAuthInfo(authResult)
                    }
                    authResult
                }

                else -> result
            }
        } else {
            AuthWithVaultError(response.getError())
        }
    }
}
