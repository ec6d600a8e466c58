/*
 * Builds OkHttp requests for JSON, form-urlencoded and multipart content types and runs them
 * synchronously. Outcomes are returned as ObjectResponse or FileResponse values instead of being
 * thrown. Every request carries the applicationId header, and each response's Date header is
 * passed to NetworkClock. While a call runs it is held in the shared CallTracker, so
 * cancelAllCalls can cancel it. Downloads go through a second client built with the download
 * timeouts.
 */
package app.network

import app.response.ErrorCategory
import app.response.ResponseParser
import app.response.VaultError
import com.velmeria.vault.android.ims.core.error.APIError
import network.createClient
import network.executeCall
import network.headersToMap
import network.parseJsonResponse
import network.toRequestBody
import network.response.FileResponse
import network.response.ObjectResponse
import org.json.JSONObject
import vault.request.ApiRequest
import vault.request.HttpMethod
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import okhttp3.CacheControl
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Orchestrates HTTP operations, handling requests, file downloads, and response parsing.
 */
class ApiClient(
    private val applicationId: String,
    debugMode: Boolean,
    connectTimeout: Long,
    readTimeout: Long,
    writeTimeout: Long,
    downloadTimeout: Long,
    downloadWriteTimeout: Long
) {

    /**
     * Shared by executeCall and downloadFile, which hands it to the download executor, so
     * cancelAllCalls reaches both kinds of call.
     */
    private val callTracker = CallTracker()
    private val client: OkHttpClient
    private val downloadClient: OkHttpClient

    init {
        // Full body logging is turned on only in debug mode.
        val logLevel = if (debugMode) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        client = createClient(connectTimeout, readTimeout, writeTimeout, logLevel).build()

        // Downloads log headers at most, so file contents never reach the log. downloadTimeout
        // takes the read-timeout position.
        val downloadLogLevel = if (debugMode) HttpLoggingInterceptor.Level.HEADERS else HttpLoggingInterceptor.Level.NONE
        downloadClient = createClient(connectTimeout, downloadTimeout, downloadWriteTimeout, downloadLogLevel).build()
    }

    private fun addCommonHeaders(builder: Request.Builder, resolvedContentType: String) {
        builder.addHeader("X-VaultAPI-ClientID", applicationId)
        builder.addHeader("Content-Type", resolvedContentType)
        builder.cacheControl(CacheControl.Builder().noCache().build())
    }

    private fun buildPostRequest(
        request: ApiRequest?,
        url: String,
        headers: Map<String, String?>?,
        resolvedContentType: String
    ): Request.Builder? {
        // If toRequestBody yields null, no builder is returned, and dispatchRequest answers with
        // an error response without any network call.
        val requestBody = toRequestBody(request)
        requestBody?.let {
            val builder = Request.Builder()
            builder.url(url)
            builder.post(it)

            // Caller headers whose value is null are left out.
            headers?.forEach { (key, value) ->
                value?.let { builder.addHeader(key, it) }
            }
            addCommonHeaders(builder, resolvedContentType)
            return builder
        }
        return null
    }

    private fun buildMultipartRequest(request: ApiRequest?): ObjectResponse? {
        return null
    }

    private fun executeCall(builder: Request.Builder): ObjectResponse {
        val call = client.newCall(builder.build())
        // Registered before the blocking execute so a cancel from another thread can reach it. The
        // finally below always unregisters it.
        callTracker.registerCall(call)

        return try {
            call.execute().use { response ->
                syncServerTime(response.header("Date"))
                if (!response.isSuccessful) {
                    // A non-2xx reply becomes an IOException, caught below. For example, a 404
                    // yields the message "Unexpected code 404, " followed by the body text.
                    throw IOException(buildErrorMessage(response))
                }
                parseResponse(response)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            // Only IOException is turned into an error response here; the call is unregistered
            // either way.
            ObjectResponse(VaultError.fromThrowable(e))
        } finally {
            callTracker.unregisterCall(call)
        }
    }

    private fun dispatchRequest(
        url: String,
        method: HttpMethod,
        headers: Map<String, String?>?,
        request: ApiRequest?,
        contentType: String
    ): ObjectResponse {
        // Lowercasing lets a type such as "Application/JSON" match the branches below.
        val resolvedContentType = contentType.lowercase()
        val builder = when (resolvedContentType) {
            "application/json" -> {
                createRequestBuilder(url, method, headers, request, resolvedContentType)
            }
            "multipart/form-data" -> {
                // A non-null result from buildMultipartRequest is returned as is, without
                // executeCall; otherwise the form path below is used.
                buildMultipartRequest(request)?.let { return it }
                buildRequest(method, url, headers, request, resolvedContentType)
            }
            "application/x-www-form-urlencoded" -> {
                buildRequest(method, url, headers, request, resolvedContentType)
            }
            else -> {
                // An unrecognised content type gives no builder, and so leads to the error
                // response below.
                null
            }
        }

        return if (builder != null) {
            executeCall(builder)
        } else {
            ObjectResponse(VaultError.createWithMessage())
        }
    }

    private fun buildErrorMessage(response: Response): String {
        return "Unexpected code ${response.code}, ${response.body?.string()}"
    }

    private fun parseResponse(response: Response): ObjectResponse {
        if (!response.isSuccessful) {
            throw IOException(buildErrorMessage(response))
        }
        return try {
            // The body is read once. A missing body gives null. A non-JSON body, even an empty
            // one, makes JSONObject throw, and the catch below turns that into an error response.
            val jsonObject = response.body?.string()?.let { JSONObject(it) }
            val errorList = if (jsonObject != null) {
                ResponseParser.parseResponse(jsonObject)
            } else {
                // With no body, the error list holds a single VaultError built from
                // APIError(104000).
                listOf(VaultError(APIError(104000), ErrorCategory.defaultCategory()))
            }
            ObjectResponse(response.headers.headersToMap(), jsonObject, errorList)
        } catch (e: Throwable) {
            e.printStackTrace()
            ObjectResponse(VaultError.fromThrowable(e))
        }
    }

    private fun buildRequest(
        method: HttpMethod,
        url: String,
        headers: Map<String, String?>?,
        request: ApiRequest?,
        resolvedContentType: String
    ): Request.Builder? {
        // Non-POST methods, or a null request, fall back to a builder sent with Content-Type
        // application/json. For example, a GET asked for as form-urlencoded goes out labelled as
        // JSON.
        if (method != HttpMethod.POST || request == null) {
            return createRequestBuilder(url, method, headers, request, "application/json")
        }
        return buildPostRequest(request, url, headers, resolvedContentType)
    }

    private fun createRequestBuilder(
        url: String,
        method: HttpMethod,
        headers: Map<String, String?>?,
        request: ApiRequest?,
        resolvedContentType: String
    ): Request.Builder {
        // GET never gets a body; every other method gets whatever toRequestBody returns, possibly
        // null.
        val requestBody = if (method != HttpMethod.GET) {
            toRequestBody(request)
        } else {
            null
        }
        return Request.Builder().apply {
            url(url)
            method(method.name, requestBody)
            headers?.forEach { (key, value) ->
                value?.let { addHeader(key, it) }
            }
            addCommonHeaders(this, resolvedContentType)
        }
    }

    private fun syncServerTime(dateHeader: String?) {
        if (dateHeader == null) return
        // A Date header that fails to parse is ignored, because parseHttpDate returns null for it.
        NetworkClock.parseHttpDate(dateHeader)?.let { NetworkClock.syncWithServer(it) }
    }

    @Synchronized
    fun cancelAllCalls() {
        // Synchronized on this instance, so two cancel requests do not walk the tracker at the
        // same time.
        callTracker.cancelAll(true)
    }

    fun downloadFile(
        url: String,
        localDirectoryPath: String,
        localFileName: String,
        headers: Map<String, String?>?,
        callback: ((Long, Long) -> Unit)?,
        outputStream: OutputStream?
    ): FileResponse {
        // Download requests get neither Content-Type nor no-cache. Header values that are null are
        // sent as empty strings, whereas the other requests drop them.
        val requestBuilder = Request.Builder().apply {
            url(url)
            addHeader("X-VaultAPI-ClientID", applicationId)
            headers?.forEach { (key, value) ->
                addHeader(key, value ?: "")
            }
        }
        // A caller-supplied stream is used instead of the file. Whichever stream is used, the
        // finally below closes it.
        var outStream: OutputStream? = outputStream
        return try {
            val downloadResponse = downloadClient.executeCall(requestBuilder, callback, callTracker)
            syncServerTime(downloadResponse?.header("Date"))
            val parsedJson = downloadResponse?.parseJsonResponse()
            val responseHeaders = downloadResponse?.headers?.headersToMap() ?: emptyMap()

            // When parseJsonResponse gives a non-empty value, it is returned as the response and
            // nothing is written to disk.
            if (parsedJson != null && parsedJson.isNotEmpty()) {
                FileResponse(responseHeaders, parsedJson)
            } else if (downloadResponse == null) {
                // A null response is raised here and turned into an error FileResponse by the
                // outer catch.
                throw Exception("networkingConstants.INTERRUPTED")
            } else {
                // The returned FileResponse names this file even when the bytes went to a
                // caller-supplied stream instead.
                val file = File(localDirectoryPath, localFileName)
                val fileHeaders = downloadResponse.headers.headersToMap()
                try {
                    if (outStream == null) {
                        outStream = FileOutputStream(file)
                    }
                    // A response with no body copies nothing, yet still returns a successful
                    // FileResponse.
                    downloadResponse.body?.byteStream()?.let { inputStream ->
                        inputStream.copyTo(outStream!!)
                    }
                    outStream?.flush()
                    FileResponse(fileHeaders, file)
                } catch (e: Throwable) {
                    e.printStackTrace()
                    FileResponse(VaultError.fromThrowable(e))
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            FileResponse(VaultError.fromThrowable(e))
        } finally {
            outStream?.close()
        }
    }

    fun login(
        url: String,
        username: String,
        password: String
    ): ObjectResponse {
        // The form body carries its own urlencoded media type, so addCommonHeaders is not used and
        // no Content-Type header is added.
        val formBuilder = FormBody.Builder()
            .add("username", username)
            .add("password", password)
        val loginRequest = Request.Builder()
            .url(url)
            .post(formBuilder.build())
            .addHeader("X-VaultAPI-ClientID", applicationId)
            .cacheControl(CacheControl.Builder().noCache().build())
        return executeCall(loginRequest)
    }

    fun sendRequest(
        url: String,
        method: HttpMethod,
        headers: Map<String, String?>?,
        request: ApiRequest?,
        contentType: String
    ): ObjectResponse {
        return dispatchRequest(url, method, headers, request, contentType)
    }
}
