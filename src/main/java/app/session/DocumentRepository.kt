package app.session

import com.velmeria.vault.android.ims.core.model.Vault
import network.response.BaseResponse
import network.response.ObjectResponse
import vault.request.ApiRequest
import vault.request.HttpMethod
import java.io.File
import java.io.OutputStream

/**
 * The HTTP side of the vault core: sign-in posts, requests under a vault's URL and file downloads.
 * Paths are built as vault URL / apiVersion / endpoint.
 */
interface DocumentRepository {
    suspend fun requestAccessToken(url: String, username: String, password: String): ObjectResponse

    fun cancelPendingRequests()

    suspend fun downloadFile(
        endpoint: String,
        apiVersion: String,
        vault: Vault,
        fileName: String,
        directory: File,
        headers: Map<String, String>?,
        callback: ((Long, Long) -> Unit)?,
        outputStream: OutputStream?
    ): BaseResponse?

    suspend fun sendRequest(
        endpoint: String,
        apiVersion: String,
        body: ApiRequest?,
        vault: Vault,
        method: HttpMethod,
        contentType: String
    ): BaseResponse?

    suspend fun authenticateAtVault(
        endpoint: String,
        apiVersion: String,
        username: String,
        password: String,
        vault: Vault
    ): ObjectResponse
}
