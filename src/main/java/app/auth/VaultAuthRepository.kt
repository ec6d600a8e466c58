/*
 * Sends vault document requests and file downloads through an ApiClient and keeps the vault
 * session alive around them. Each request first makes sure a session value is stored, refreshing
 * through AuthService if it is not. It then waits on ApiRateLimiter, runs the fetch, and on an
 * auth error refreshes the session and retries a limited number of times. AuthStore is the shared
 * state: it is read for the per-vault Authorization value, the login host and the stored
 * credentials, and it is written by persistAuthInfo after a successful refresh.
 */
package app.auth

import app.audit.AuditTrailBuilder
import app.network.ApiClient
import app.response.ErrorCategory
import app.response.VaultError
import app.session.AppConfig
import app.session.DocumentRepository
import app.session.AuthStore
import com.velmeria.vault.android.ims.core.error.VaultServerError
import com.velmeria.vault.android.ims.core.model.Vault
import network.AuthService
import network.response.BaseResponse
import network.response.FileResponse
import network.response.ObjectResponse
import vault.auth.AuthWithVaultResult.AuthWithVaultError
import vault.auth.AuthWithVaultResult.CurrentVaultIdMatchedDefaultVault
import vault.request.ApiRequest
import vault.request.HttpMethod
import java.io.File
import java.io.OutputStream

/**
 * The ApiClient defaults to one built from the AppConfig's application id, logging flag and
 * timeouts; passing one in replaces it.
 */
class VaultAuthRepository(
    private val apiConfig: AppConfig,
    private val authStore: AuthStore,
    private val velmeriaProductionNetworking: ApiClient = ApiClient(
        apiConfig.applicationId, apiConfig.verboseLogging,
        apiConfig.connectTimeout, apiConfig.readTimeout,
        apiConfig.writeTimeout, apiConfig.sessionTimeout,
        apiConfig.idleTimeout
    )
) : DocumentRepository {

    /**
     * Number of refresh-and-retry rounds after the first fetch, so a request runs at most twice.
     */
    private val retryCount = 1
    /**
     * The URL is passed as a lambda, so the login host is read from authStore each time the
     * refresher asks for it. Matched refresh results are handed to persistAuthInfo.
     */
    private val tokenRefresher = AuthService(this, { getAuthURL() }, authStore) { persistAuthInfo(it) }

    // Returns null while a session token is stored; otherwise refreshes and maps a failure through onError.
    private suspend fun <T : BaseResponse> resolveCachedSession(
        vault: Vault,
        onError: (VaultError) -> T
    ): T? {
        val auth = authStore.getVaultDns(vault)
        if (!auth.isNullOrBlank()) return null
        val refreshError = refreshVaultSession(null, vault)
        return refreshError?.let(onError)
    }

    private fun getAuthURL(): String {
        val domain = authStore.getLoginDns()
        return "https://" + (domain ?: "login.service.example") + "/auth/api"
    }

    private fun buildVaultPath(baseUrl: String, apiVersion: String, endpoint: String): String {
        val path = baseUrl.removeSuffix("/") + "/" +
            apiVersion.removePrefix("/").removeSuffix("/") + "/" +
            endpoint.removePrefix("/")
        return path
    }

    /**
     * Caller headers are copied first, so an Authorization entry among them is overwritten by the
     * stored vault value.
     */
    private fun buildAuthHeaders(vault: Vault, extraHeaders: Map<String, String>?): Map<String, String> {
        val headers = LinkedHashMap<String, String>()
        extraHeaders?.let { headers.putAll(it) }
        val existingAuth = authStore.getVaultDns(vault)
        headers["Authorization"] = existingAuth ?: ""
        return headers
    }

    override suspend fun requestAccessToken(
        url: String,
        username: String,
        password: String
    ): ObjectResponse {
        return velmeriaProductionNetworking.login(url, username, password)
    }

    override fun cancelPendingRequests() {
        velmeriaProductionNetworking.cancelAllCalls()
    }

    private fun persistAuthInfo(authResult: CurrentVaultIdMatchedDefaultVault) {
        val userId = authResult.userId
        val sessionId = authResult.sessionId
        val currentUser = authStore.getVaultUser()
        val username = currentUser?.username
        val password = authStore.getPassword()
        // Vaults are saved only when both a username and a password are stored; otherwise the
        // refresh result is not persisted.
        if (username != null && password != null) {
            // Merges the stored user's vaults with the vaults from the refresh result, tagging
            // them with the new session id, the user id as a string and the default vault id.
            val updatedVaults = AuditTrailBuilder.buildVaultList(
                authStore.getVaultUser()?.vaults,
                authResult.vaults,
                sessionId,
                userId.toString(),
                authResult.defaultVault.id
            )
            authStore.saveLogin(username, password, updatedVaults)
        }
    }

    /**
     * Returns null when the refresh succeeds. An AuthWithVaultError yields its own error, or
     * prevError when it carries none. Any other result becomes a generic VaultError.
     */
    private suspend fun refreshVaultSession(prevError: VaultError?, vault: Vault): VaultError? {
        val refreshResult = tokenRefresher.refreshSession(vault)
        when (refreshResult) {
            is AuthWithVaultError -> return refreshResult.vaultError ?: prevError
            is CurrentVaultIdMatchedDefaultVault -> return null
            else -> return VaultError(VaultServerError(101008), ErrorCategory.generic())
        }
    }

    private suspend fun <T : BaseResponse> retryWithRefresh(
        endpoint: String,
        vault: Vault,
        fetch: () -> T,
        onResult: (T?, List<VaultError>?) -> T,
        retries: Int
    ): T {
        // A rate-limit error short-circuits before any network call and reaches onResult with no
        // response.
        val rateLimitError = ApiRateLimiter.awaitRateLimit(vault)
        if (rateLimitError != null) return onResult(null, listOf(rateLimitError))
        val response = fetch()
        ApiRateLimiter.updateFromResult(response, vault)
        val error = response.getError()
        // With retries = 1, an auth error triggers a refresh and one recursive call with retries =
        // 0. A second auth error then returns that response as is.
        val shouldRetry = tokenRefresher.isAuthError(error) && retries > 0
        if (!shouldRetry) return onResult(response, response.errors)
        val refreshError = refreshVaultSession(error!!, vault)
        if (refreshError == null) {
            return retryWithRefresh(endpoint, vault, fetch, onResult, retries - 1)
        }
        // A failed refresh still returns the original response, not the refresh error.
        return onResult(response, response.errors)
    }

    override suspend fun downloadFile(
        endpoint: String,
        apiVersion: String,
        vault: Vault,
        fileName: String,
        directory: File,
        headers: Map<String, String>?,
        callback: ((Long, Long) -> Unit)?,
        outputStream: OutputStream?
    ): BaseResponse? {
        // Only builds a FileResponse when the initial refresh fails; a successful refresh
        // continues to the download.
        val cachedResult = resolveCachedSession(vault) { vaultError -> FileResponse(vaultError) }
        if (cachedResult != null) return cachedResult
        return retryWithRefresh(
            endpoint, vault,
            {
                // Headers are rebuilt inside the fetch so a retry after a refresh picks up the
                // newly stored Authorization value.
                val reqHeaders = buildAuthHeaders(vault, headers)
                val reqPath = buildVaultPath(vault.url, apiVersion, endpoint)
                return@retryWithRefresh velmeriaProductionNetworking.downloadFile(
                    reqPath, directory.absolutePath, fileName, reqHeaders, callback, outputStream
                )
            },
            { resp, errs -> resp ?: FileResponse(errs ?: listOf(VaultError.createWithMessage())) },
            retryCount
        )
    }

    private suspend fun lookupWithRetry(
        endpoint: String,
        path: String,
        body: ApiRequest?,
        vault: Vault,
        method: HttpMethod,
        contentType: String,
        retries: Int
    ): BaseResponse? {
        // The path comes prebuilt from the caller, while endpoint is only passed along to
        // retryWithRefresh.
        val cachedResult = resolveCachedSession(vault) { vaultError -> ObjectResponse(vaultError) }
        if (cachedResult != null) return cachedResult
        return retryWithRefresh(
            endpoint, vault,
            {
                val reqHeaders = buildAuthHeaders(vault, null)
                velmeriaProductionNetworking.sendRequest(path, method, reqHeaders, body, contentType)
            },
            { resp, errs -> resp ?: ObjectResponse(errs) },
            retries
        )
    }

    override suspend fun sendRequest(
        endpoint: String,
        apiVersion: String,
        body: ApiRequest?,
        vault: Vault,
        method: HttpMethod,
        contentType: String
    ): BaseResponse? {
        val requestPath = buildVaultPath(vault.url, apiVersion, endpoint)
        return lookupWithRetry(endpoint, requestPath, body, vault, method, contentType, retryCount)
    }

    override suspend fun authenticateAtVault(
        endpoint: String,
        apiVersion: String,
        username: String,
        password: String,
        vault: Vault
    ): ObjectResponse {
        // Login only waits on the rate limiter; it skips the stored-session check, the refresh
        // retry and the limiter update after the call.
        val rateLimitError = ApiRateLimiter.awaitRateLimit(vault)
        if (rateLimitError != null) return ObjectResponse(rateLimitError)
        val authPath = buildVaultPath(vault.url, apiVersion, endpoint)
        return velmeriaProductionNetworking.login(authPath, username, password)
    }
}
