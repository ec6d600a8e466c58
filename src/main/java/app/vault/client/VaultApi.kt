/*
 * All vault requests take a nullable Vault, and all but logout suspend. UserResponse comes back
 * for sign-in and vault info, and VaultDownloadResult for files. VaultPaginationResult comes back
 * for queries gathered across pages, and VaultNetworkingResult for single GET, POST and PUT calls.
 */
package app.vault.client

import android.content.Context
import com.velmeria.vault.android.ims.core.model.Vault
import network.response.UserResponse
import org.json.JSONArray
import vault.request.ApiRequest
import java.io.File

/**
 * Requests against a vault: sign-in, queries, posts and file downloads.
 */
interface VaultApi {
    suspend fun authenticate(username: String, password: String, environmentUrl: String): UserResponse

    fun logout()

    suspend fun fetchVaultInfo(vault: Vault?): UserResponse

    suspend fun downloadFile(
        url: String?,
        vault: Vault?,
        saveFileName: String?,
        saveDirectoryPath: File?,
        params: Map<String?, String?>?,
        context: Context
    ): VaultDownloadResult

    suspend fun queryAllPages(
        endpoint: String?,
        postData: JSONArray?,
        vault: Vault?,
        aggregateKey: String
    ): VaultPaginationResult

    /**
     * Only postQuery takes an ApiRequest body, an errorsToUser switch and a content type; getQuery
     * and putQuery take a JSONArray instead.
     */
    suspend fun postQuery(
        endpoint: String?,
        postData: ApiRequest?,
        vault: Vault?,
        errorsToUser: Boolean,
        contentType: String?
    ): VaultNetworkingResult

    suspend fun getQuery(endpoint: String?, postData: JSONArray?, vault: Vault?): VaultNetworkingResult

    suspend fun putQuery(endpoint: String?, postData: JSONArray?, vault: Vault?): VaultNetworkingResult
}
