/*
 * Wraps one lazily created VaultCoreApi behind a singleton. initialize must run first:
 * clearSession, execute, currentUser and close each check for it and throw
 * VaultCoreNotInitializedException otherwise. execute is the single entry point for requests. It
 * picks the vault API or the session repository by the request's class and casts whatever comes
 * back to the caller's chosen response type.
 */
package client

import android.content.Context
import app.session.AppConfig
import com.velmeria.vault.android.ims.core.error.VaultCoreNotInitializedException
import com.velmeria.vault.android.ims.core.model.VaultUser
import app.vault.core.VaultCore
import app.vault.core.VaultCoreApi
import vault.request.ApiRequest2
import vault.request.FileDownloadRequest
import vault.request.ObjectRequest
import vault.request.UsernameLoginRequest
import vault.request.VaultRequest
import network.response.BaseResponse
import network.response.ObjectResponse

object VaultClient {
    /**
     * Assigned only by initialize; isInitialized reads whether this lateinit property has been
     * set.
     */
    private lateinit var module: VaultCoreApi

    fun initialize(context: Context, apiConfig: AppConfig) {
        // Repeat calls return early, so the first context and config stay in effect and a later
        // AppConfig is ignored.
        if (isInitialized()) return

        // The application context is passed, so the singleton does not keep the caller's own
        // context.
        module = VaultCore(
            context.applicationContext,
            apiConfig
        )
    }

    fun isInitialized(): Boolean {
        return ::module.isInitialized
    }

    fun clearSession(): BaseResponse {
        if (!isInitialized()) throw VaultCoreNotInitializedException()
        module.provideVaultConfig().logout()
        // The logout outcome is not inspected; callers always get a success response with an empty
        // map.
        return ObjectResponse(emptyMap(), true)
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun <O : BaseResponse> execute(request: ApiRequest2): O {
        if (isInitialized().not()) throw VaultCoreNotInitializedException()

        val vaultAPI = module.provideVaultConfig().vaultAPI
        val authAPI = module.provideSessionRepo()

        // Dispatch on the exact request class, subclasses are not matched
        return when (request::class) {
            VaultRequest::class -> {
                request as VaultRequest
                vaultAPI.sendRequest(
                    request.endpoint,
                    request.apiVersion,
                    request.propertyConverter,
                    request.vault,
                    request.method,
                    request.contentType
                ) as O
            }
            ObjectRequest::class -> {
                request as ObjectRequest
                // Object requests go to the session repository rather than the vault API.
                authAPI.authenticate(
                    request.vault,
                    request.apiVersion
                ) as O
            }
            UsernameLoginRequest::class -> {
                request as UsernameLoginRequest
                authAPI.login(
                    request.apiVersion,
                    request.username,
                    request.password,
                    request.loginDns
                ) as O
            }
            FileDownloadRequest::class -> {
                request as FileDownloadRequest
                // The target file is split into its name and parent directory, and both are forced
                // non-null, so a bare file name with no parent throws NullPointerException. Null
                // params are sent as an empty map.
                vaultAPI.downloadFile(
                    request.endpoint,
                    request.apiVersion,
                    request.vault,
                    request.file.name!!,
                    request.file.parentFile!!,
                    (request.params ?: emptyMap<String, String>()) as Map<String, String>,
                    request.progressListener,
                    request.outputStream
                ) as O
            }
            else -> throw IllegalArgumentException("No implementation for $request")
        }

    }

    /**
     * Checked on every read and fetched fresh from the vault auth each time, so it is never cached
     * here.
     */
    val currentUser: VaultUser?
        get() {
            if (!isInitialized()) throw VaultCoreNotInitializedException()
            return module.provideVaultConfig().vaultAuth.currentUser()
        }

    fun close() {
        if (!isInitialized()) throw VaultCoreNotInitializedException()
        // Only pending requests are cancelled; module stays assigned, so isInitialized remains
        // true and later calls still work.
        module.provideVaultConfig().vaultAPI.cancelPendingRequests()
    }


}
