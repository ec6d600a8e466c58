package client

import android.content.Context
import app.session.AppConfig
import com.velmeria.vault.android.ims.core.error.VaultCoreNotInitializedException
import com.velmeria.vault.android.ims.core.model.VaultUser
import app.vault.core.VaultCore
import app.vault.core.VaultCoreApi
import request.APIRequest
import request.BaseRequest
import request.BasicAuthRequest
import request.DownloadRequest
import request.UploadRequest
import request.VaultAuthRequest
import network.response.BaseResponse
import response.SimpleResponse

object VaultClient {
    private lateinit var module: VaultCoreApi

    fun initialize(context: Context, apiConfig: AppConfig) {
        // Later calls are ignored, even with a different config. close() does not reset this, so a
        // closed client still counts as initialized.
        if (isInitialized()) return

        // Keeps only the application context, so this singleton holds no Activity.
        module = VaultCore(
            context.applicationContext,
            apiConfig
        )
    }

    fun isInitialized(): Boolean {
        return ::module.isInitialized
    }

    /**
     * Logs out, then always reports success with an empty body.
     */
    fun clearSession(): BaseResponse {
        if (!isInitialized()) throw VaultCoreNotInitializedException()
        module.session.logout()
        return SimpleResponse(emptyMap(), true)
    }

    /**
     * O is not checked here. If it does not match the type the API returns, a ClassCastException
     * surfaces at the caller.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun <O : BaseResponse> execute(request: BaseRequest): O {
        if (isInitialized().not()) throw VaultCoreNotInitializedException()

        val api = module.api

        // Dispatch on the exact request class, subclasses are not matched
        return when (request::class) {
            APIRequest::class -> {
                request as APIRequest
                api.vaultAPI.send(
                    request.endpoint,
                    request.apiVersion,
                    request.method,
                    request.vault,
                    request.body,
                    request.contentType
                ) as O
            }
            VaultAuthRequest::class -> {
                request as VaultAuthRequest
                api.authAPI.authenticate(
                    request.vault,
                    request.apiVersion,
                    request.sessionId
                ) as O
            }
            BasicAuthRequest::class -> {
                request as BasicAuthRequest
                api.authAPI.login(
                    request.apiVersion,
                    request.username,
                    request.password,
                    request.vaultDnsName
                ) as O
            }
            DownloadRequest::class -> {
                request as DownloadRequest
                // The file must have a name and a parent directory, because they are passed
                // separately and a null either way throws. Null params are sent as an empty map.
                api.vaultAPI.download(
                    request.endpoint,
                    request.apiVersion,
                    request.vault,
                    request.file.name!!,
                    request.file.parentFile!!,
                    request.params ?: emptyMap(),
                    request.progressListener,
                    request.outputStream
                ) as O
            }

            UploadRequest::class -> {
                request as UploadRequest
                api.vaultAPI
                // Upload requests are not supported
                throw NullPointerException()
            }
            else -> throw IllegalArgumentException("No implementation for $request")
        }

    }

    fun getCurrentUser(): VaultUser {
        if (!isInitialized()) throw VaultCoreNotInitializedException()
        return module.session.vaultAuth
    }

    fun close() {
        if (!isInitialized()) throw VaultCoreNotInitializedException()
        module.api.close()
    }


}
