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
 * Paths are built as vault URL / folderId / documentId.
 */
interface DocumentRepository {
    suspend fun requestAccessToken(url: String, username: String, password: String): ObjectResponse

    fun cancelPendingRequests()

    suspend fun uploadDocument(
        documentId: String,
        folderId: String,
        vault: Vault,
        documentURL: String,
        outFile: File,
        headers: Map<String, String>?,
        callback: ((Long, Long) -> Unit)?,
        eTag: OutputStream?
    ): BaseResponse?

    suspend fun downloadDocument(
        documentId: String,
        folderId: String,
        metadata: ApiRequest?,
        vault: Vault,
        requestType: HttpMethod,
        contentLength: String
    ): BaseResponse?

    suspend fun fetchDocumentMetadata(
        documentId: String,
        folderId: String,
        username: String,
        password: String,
        vault: Vault
    ): ObjectResponse
}
