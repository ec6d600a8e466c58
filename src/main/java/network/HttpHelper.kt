/*
 * Provides OkHttp helpers used around a single request: createClient builds a client builder with
 * timeouts and optional logging, toRequestBody and toFormBody turn an ApiRequest payload into a
 * body, executeCall runs the request synchronously while it is registered with a CallTracker, and
 * parseJsonResponse and headersToMap read the result. Progress reporting is added per call by
 * wrapping the response body in ProgressResponseBody.
 */
package network

import app.network.CallTracker
import app.response.ResponseParser
import app.response.VaultError
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import vault.request.ApiRequest

/**
 * OkHttpClient builder with the given timeouts (milliseconds) and optional logging
 */
fun createClient(
    connectTimeout: Long,
    readTimeout: Long,
    writeTimeout: Long,
    enableHttpLoggingLevel: HttpLoggingInterceptor.Level
): OkHttpClient.Builder {
    val httpClient = OkHttpClient().newBuilder()
        .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
        .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
        .writeTimeout(writeTimeout, TimeUnit.MILLISECONDS)

    // Logging levels are enum values compared by order, so only levels above NONE attach the
    // interceptor.
    if (enableHttpLoggingLevel > HttpLoggingInterceptor.Level.NONE) {
        val logging = HttpLoggingInterceptor()
        logging.level = enableHttpLoggingLevel
        httpClient.addInterceptor(logging)
    }
    return httpClient
}

/**
 * Convert Map to FormBody for form-based requests
 */
fun toFormBody(formData: Map<String, String>?): RequestBody {
    val body = FormBody.Builder()
    // A null map produces an empty form body rather than no body.
    formData?.forEach { (key, value) -> body.add(key, value) }
    return body.build()
}

/**
 * Execute HTTP call and return Response, or null on an I/O failure
 */
fun OkHttpClient.executeCall(
    requestBuilder: Request.Builder,
    onDownloadProgress: ((Long, Long) -> Unit)?,
    requestQueue: CallTracker
): Response? {
    // With a progress callback, a derived client sharing this client's settings gets a network
    // interceptor that swaps in a counting body.
    val client = if (onDownloadProgress != null) {
        // Add progress callback if needed
        newBuilder().addNetworkInterceptor { chain ->
            val originalResponse: Response = chain.proceed(chain.request())
            // Responses without a body pass through unwrapped.
            if (originalResponse.body != null) {
                originalResponse.newBuilder()
                    .body(ProgressResponseBody(originalResponse.body!!, onDownloadProgress))
                    .build()
            } else {
                originalResponse
            }
        }.build()
    } else {
        this
    }

    val call = client.newCall(requestBuilder.build())
    // The call is registered before execute and unregistered in finally, so it leaves the tracker
    // whether execute returns or throws.
    requestQueue.registerCall(call)
    return try {
        call.execute()
    } catch (e: IOException) {
        // Only IOException becomes null; other exceptions still propagate after unregistering.
        null
    } finally {
        requestQueue.unregisterCall(call)
    }
}

/**
 * Convert ApiRequest body to RequestBody
 */
fun toRequestBody(
    body: ApiRequest?
): RequestBody? {
    val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
    return when (body) {
        is ApiRequest.FormPayload -> toFormBody(body.formData)
        is ApiRequest.ActivityPayloadBody -> {
            body.payload.toString().toRequestBody(mediaType)
        }

        is ApiRequest.JsonPayload -> body.json.toString().toRequestBody(mediaType)
        // A null payload yields no body, for requests that send none.
        null -> null
    }
}

/**
 * Parse JSON response and handle errors
 */
fun Response.parseJsonResponse(): List<VaultError>? {
    val response = this
    return if (response.isSuccessful) {
        // A missing content type prints as "null", fails this check and returns null.
        if (response.body?.contentType().toString().contains("application/json")) {
            // peekBody copies the content without consuming it, so the caller can still read the
            // body afterwards.
            val responseString = response.peekBody(Long.MAX_VALUE).string()
            val jsonObject = JSONObject(responseString)
            ResponseParser.parseResponse(jsonObject)
        } else {
            null
        }
    } else {
        // A non-2xx response becomes one error built from message and code, for example "Not Found
        // 404".
        val error = VaultError.createWithMessage(response.message + " " + response.code)
        listOf(error)
    }
}

/**
 * Convert headers to Map<String, String>, keeping the first value of each name
 */
fun Headers.headersToMap(): Map<String, String> {
    val map = LinkedHashMap<String, String>()
    for (i in 0 until size) {
        // For repeated names, for example two Set-Cookie headers, only the first value is kept, in
        // header order.
        map.putIfAbsent(name(i), value(i))
    }
    return map
}
