/*
 * Runs Vault API calls through VaultClient and turns each response into one of the result data
 * classes, which hold either data or a VaultError. Most methods build a request carrying
 * apiVersion, call VaultClient.execute, log the outcome through GalnoTro and then wrap the result.
 * getQuery, putQuery and postQuery all go through performRequest, which decides whether a failed
 * response is reported as an error. queryAllPages calls getQuery repeatedly, following next_page
 * links and merging every page's array into one JSONArray. The only shared state is apiVersion,
 * which is normalized once at construction and reused by every request.
 */
package app.vault.client

import android.content.Context
import app.cache.optValue
import app.response.VaultError
import app.security.encryptedstreams.EncryptedStreams
import app.support2.VaultApiUtils
import client.VaultClient
import com.velmeria.vault.station_manager.R
import com.velmeria.vault.android.ims.core.model.Vault
import network.response.FileResponse
import network.response.ObjectResponse
import network.response.UserResponse
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import vault.request.ApiRequest
import vault.request.FileDownloadRequest
import vault.request.HttpMethod
import vault.request.ObjectRequest
import vault.request.UsernameLoginRequest
import vault.request.VaultRequest
import galnotro.GalnoTro

/**
 * Implementation of [VaultApi] that runs its requests through [VaultClient].
 */
class VaultApiClient(private var apiVersion: String) : VaultApi {

    /**
     * The length limit passed to VaultApiUtils.truncate when logResponse logs a response body.
     */
    private val maxLogLength = 750

    init {
        // The !! makes construction throw a NullPointerException if normalizeVersion returns null,
        // so a client never holds a null version.
        apiVersion = VaultApiUtils.normalizeVersion(apiVersion)!!
    }

    override suspend fun authenticate(
        username: String,
        password: String,
        environmentUrl: String
    ): UserResponse {
        val request = UsernameLoginRequest(environmentUrl, apiVersion, username, password)
        return VaultClient.execute(request)
    }

    override fun logout() {
        VaultClient.clearSession()
    }

    override suspend fun fetchVaultInfo(vault: Vault?): UserResponse {
        // Throws if vault is null.
        val request = ObjectRequest(apiVersion, vault!!)
        // The cast is not guarded, so a different response type throws a ClassCastException to the
        // caller.
        val response = VaultClient.execute(request) as UserResponse
        logResult(vault.url, response.hasNoErrors())
        return response
    }

    override suspend fun downloadFile(
        url: String?,
        vault: Vault?,
        saveFileName: String?,
        saveDirectoryPath: File?,
        params: Map<String?, String?>?,
        context: Context
    ): VaultDownloadResult {
        // The file is written only through the encrypted output stream; if that stream is null,
        // the method returns a localized error before any network call.
        val myFile = File(saveDirectoryPath, saveFileName)
        val encryptedStreams = EncryptedStreams(myFile, context)
        val os = encryptedStreams.outputStream
        if (os == null) {
            val error = VaultError.createWithMessage(
                context.getString(R.string.exception_while_loading_data_from_vault)
            )
            return VaultDownloadResult(null, null, error)
        }

        // The !! checks on vault and url run outside the try block, so a null here throws instead
        // of becoming an error result.
        val request = FileDownloadRequest(
            vault!!,
            url!!,
            params,
            apiVersion,
            myFile,
            null,
            os,
            HttpMethod.GET
        )

        return try {
            val response = VaultClient.execute(request) as FileResponse
            logResult(url, response.hasNoErrors())
            if (response.hasNoErrors()) {
                // The MIME type is always reported as PDF, whatever the server sent.
                VaultDownloadResult(response.file, "application/pdf", null)
            } else {
                VaultDownloadResult(null, null, response.getError())
            }
        } catch (e: Throwable) {
            // Any Throwable from execute or from the cast is returned as an error result instead
            // of propagating.
            VaultDownloadResult(null, null, VaultError.fromThrowable(e))
        }
    }

    /**
     * Follows the "next_page" links of a query and collects the arrays found under [aggregateKey].
     */
    override suspend fun queryAllPages(
        endpoint: String?,
        postData: JSONArray?,
        vault: Vault?,
        aggregateKey: String
    ): VaultPaginationResult {
        val aggregated = JSONArray()
        // A null endpoint returns an empty, successful result without sending any request.
        if (endpoint == null) {
            logResult(endpoint, true)
            return VaultPaginationResult(aggregated, null)
        }

        var nextPage: String? = endpoint
        // getQuery always reports errors, so a failed page arrives as null json with an error.
        var result = getQuery(nextPage, postData, vault)
        while (true) {
            val error = result.error
            val json = result.json

            // A failure discards pages already collected, so the result never carries partial
            // data.
            if (error != null || json == null) {
                logResult(nextPage, false)
                return VaultPaginationResult(null, error)
            }

            // JSONObject.get throws JSONException when the key is missing, and nothing here
            // catches it.
            val data = json[aggregateKey]
            // A value that is not an array ends paging with a default error.
            val pageData = data as? JSONArray ?: run {
                logResult(nextPage, false)
                return VaultPaginationResult(null, VaultError.createWithMessage())
            }

            // Items are appended in the order they arrive; for example, pages of 3 and 2 items
            // give an array of 5.
            for (i in 0 until pageData.length()) {
                aggregated.put(pageData[i])
            }

            val responseDetails = optValue(json, "responseDetails") as? JSONObject
            // Paging ends if responseDetails is missing, next_page is missing or next_page is not
            // a string; otherwise the link is made relative before the next request.
            nextPage = (responseDetails?.let { optValue(it, "next_page") } as? String)?.let(::normalizeNextPage)

            if (nextPage == null) {
                // A successful run is logged under the first endpoint, while a failure is logged
                // under the page that failed.
                logResult(endpoint, true)
                return VaultPaginationResult(aggregated, null)
            }

            // There is no page limit; only an error, a non-array value or a missing link stops the
            // loop.
            result = getQuery(nextPage, postData, vault)
        }
    }

    // Turns an absolute "/api/<version>/query/" link into a relative "query/" one.
    fun normalizeNextPage(nextPage: String): String {
        // The greedy .* matches from the first "/api/" to the last "/query/", so
        // "/api/v1/query/abc" becomes "query/abc"; a link with no match is returned unchanged.
        val regex = Regex("/api/.*/query/")
        val nextUrl = regex.replace(nextPage, "query/")
        return nextUrl
    }

    override suspend fun postQuery(
        endpoint: String?,
        postData: ApiRequest?,
        vault: Vault?,
        errorsToUser: Boolean,
        contentType: String?
    ): VaultNetworkingResult {
        // A null body returns a default error without contacting the server, and errorsToUser is
        // ignored in that case.
        return if (postData == null) {
            GalnoTro.logDebug("runPostQuery for $endpoint  has incorrect postData")
            val error = VaultError.createWithMessage()
            VaultNetworkingResult(null, error)
        } else {
            performRequest(endpoint, postData, vault, HttpMethod.POST, errorsToUser, contentType)
        }
    }

    override suspend fun getQuery(
        endpoint: String?,
        postData: JSONArray?,
        vault: Vault?
    ): VaultNetworkingResult {
        // getQuery and putQuery always report errors and always send JSON; a null array sends a
        // null body.
        return performRequest(
            endpoint,
            toRequestBody(postData),
            vault,
            HttpMethod.GET,
            true,
            "application/json"
        )
    }

    override suspend fun putQuery(
        endpoint: String?,
        postData: JSONArray?,
        vault: Vault?
    ): VaultNetworkingResult {
        return performRequest(
            endpoint,
            toRequestBody(postData),
            vault,
            HttpMethod.PUT,
            true,
            "application/json"
        )
    }

    private suspend fun performRequest(
        endpoint: String?,
        body: ApiRequest?,
        vault: Vault?,
        method: HttpMethod,
        errorsToUser: Boolean,
        contentType: String?
    ): VaultNetworkingResult {
        // A null contentType falls back to JSON, and the !! checks throw before any request is
        // made.
        val request = VaultRequest(
            contentType ?: "application/json",
            vault!!,
            endpoint!!,
            body,
            null,
            method,
            apiVersion
        )
        // The cast is unguarded, so a different response type throws a ClassCastException to the
        // caller.
        val response = VaultClient.execute(request) as ObjectResponse
        logResponse(endpoint, response.data as? JSONObject)
        // On success, logs are uploaded and the data is returned. If errorsToUser is false, a
        // failed response still returns its data with a null error. Otherwise the data is dropped
        // and the error is returned.
        return when {
            response.hasNoErrors() -> {
                logVaultRequest(endpoint, vault)
                VaultNetworkingResult(response.data as? JSONObject, null)
            }
            !errorsToUser -> VaultNetworkingResult(response.data as? JSONObject, null)
            else -> VaultNetworkingResult(null, response.getError())
        }
    }

    /**
     * Wraps a non-null array as an ActivityPayloadBody; null stays null.
     */
    private fun toRequestBody(postData: JSONArray?): ApiRequest? =
        postData?.let { ApiRequest.ActivityPayloadBody(it) }

    private fun logResponse(endpoint: String?, data: JSONObject?) {
        val response = VaultApiUtils.truncate(data?.toString(), maxLogLength, false)
        GalnoTro.logDebug("Response for " + endpoint + "  result:" + response)
    }


    private fun logResult(endpoint: String?, status: Boolean) {
        GalnoTro.logDebug("Response for " + endpoint + "  result:" + status)
    }

    private fun logVaultRequest(endpoint: String?, vault: Vault?) {
        // Called only for successful responses, and passes this client along with the endpoint and
        // vault.
        GalnoTro.uploadLogs(endpoint, this, vault)
    }
}
