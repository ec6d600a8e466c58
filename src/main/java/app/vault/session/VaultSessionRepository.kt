/*
 * Signs a user in against the login DNS and keeps the outcome in the AuthStore. login first stores
 * the DNS and API version, because authUrl reads the DNS back from the store, and then requests a
 * token. authenticate reuses the stored username and password against a given vault. Both pass an
 * AuthWithVaultResult to saveResult. On success, saveResult builds the vault list, saves it with
 * the credentials and returns the user; otherwise it returns the error without saving.
 */
package app.vault.session

import app.audit.AuditTrailBuilder
import app.response.ErrorCategory
import app.response.VaultError
import app.session.AuthStore
import app.session.DocumentRepository
import com.velmeria.vault.android.ims.core.error.VaultServerError
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.android.ims.core.model.VaultUser
import network.AuthService
import network.response.UserResponse
import org.json.JSONObject
import vault.auth.AuthWithVaultResult
import vault.auth.AuthWithVaultResult.AuthWithVaultError
import vault.auth.AuthWithVaultResult.CurrentVaultIdInListButNotMatchedDefaultVault
import vault.auth.AuthWithVaultResult.CurrentVaultIdMatchedDefaultVault
import vault.auth.SessionRepository
import vault.auth.VaultResponseParser

/**
 * Keeps the signed-in user in the AuthStore: the vault list with the default vault's session id,
 * the password, the login DNS and the API version.
 */
class VaultSessionRepository(
    private val authStore: AuthStore,
    private val networkClient: DocumentRepository
) : SessionRepository {

    /**
     * The URL is given as a lambda, so each time it is invoked it reflects the DNS stored at that
     * moment.
     */
    private val authService = AuthService(networkClient, { authUrl() }, authStore) {}

    /**
     * Built from the stored DNS on every call: the https scheme, then the DNS, then the /auth/api
     * path.
     */
    private fun authUrl(): String {
        return "https://" + authStore.getLoginDns() + "/auth/api"
    }

    override fun currentUser(): VaultUser? = authStore.getVaultUser()

    override suspend fun login(
        apiVersion: String,
        username: String,
        password: String,
        loginDns: String
    ): UserResponse {
        // Stored before the request because authUrl reads the DNS from the store; after a failed
        // login these values stay stored.
        authStore.setLoginDns(loginDns)
        authStore.setApiVersion(apiVersion)
        val response = networkClient.requestAccessToken(authUrl(), username, password)
        val json = response.data as? JSONObject
        // A failed response, or a body that is not a JSON object, gives a UserResponse with the
        // response's error, or the no-session error when there is none. Nothing is saved in that
        // case.
        if (!response.hasNoErrors() || json == null) {
            return UserResponse(response.headers, response.getError() ?: noSessionError())
        }
        // No vault is given, so any vault of the list is accepted and the default one gets the
        // session.
        return saveResult(VaultResponseParser.parseAuthResult(json, null), username, password, null)
    }

    /**
     * Signs in again with the stored credentials against [vault] and returns the refreshed user.
     */
    override suspend fun authenticate(vault: Vault, apiVersion: String): UserResponse {
        val username = authStore.getVaultUser()?.username
        val password = authStore.getPassword()
        // Without both stored credentials, nothing is requested and the no-session error is
        // returned.
        if (username == null || password == null) {
            return UserResponse(mapOf(), noSessionError())
        }
        val result = authService.authenticate(username, password, vault)
        // The previously stored vaults go to buildVaultList; login passes null in their place.
        return saveResult(result, username, password, authStore.getVaultUser()?.vaults)
    }

    private fun saveResult(
        result: AuthWithVaultResult,
        username: String,
        password: String,
        oldVaults: List<Vault>?
    ): UserResponse {
        // The error case returns early. Both success cases build the list the same way, from the
        // old vaults, the new vaults, the session id, the user id as text and the default vault's
        // id.
        val vaults = when (result) {
            is AuthWithVaultError -> return UserResponse(mapOf(), result.vaultError ?: noSessionError())
            is CurrentVaultIdMatchedDefaultVault -> AuditTrailBuilder.buildVaultList(
                oldVaults, result.vaults, result.sessionId, result.userId.toString(), result.defaultVault.id
            )
            is CurrentVaultIdInListButNotMatchedDefaultVault -> AuditTrailBuilder.buildVaultList(
                oldVaults, result.vaults, result.sessionId, result.userId.toString(), result.defaultVault.id
            )
        }
        // Reached only on success, so credentials and vaults are saved only for a valid result.
        authStore.saveLogin(username, password, vaults)
        return UserResponse(mapOf(), VaultUser(username, vaults))
    }

    /**
     * Wraps a fixed server error code with the current error category; it is used wherever no
     * other error is available.
     */
    private fun noSessionError(): VaultError {
        return VaultError(VaultServerError(101013), ErrorCategory.current())
    }
}
