/*
 * Builds a timestamp request through the native timestamper, sends it over HTTP and hands the
 * reply back for parsing. Native code and Kotlin exchange JSON strings here. writeDecodedTimestamp
 * turns the base64 requestData into raw bytes in a file, and postTimestampRequest uploads a file
 * as the request body.
 */
package com.pspdfkit.internal.signatures.timestamps

import android.util.Base64
import com.pspdfkit.internal.jni.NativeDigitalSignatureBinaryResult
import com.pspdfkit.internal.jni.NativeTimestampAuthorityInfo
import com.pspdfkit.internal.jni.NativeTimestamper
import com.pspdfkit.signatures.timestamp.TimestampData
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response

internal fun TimestampData.createTimestampRequest(signedData: ByteArray): NativeTimestampRequest {
    val result = NativeTimestamper.generateTimestampRequest(
        NativeTimestampAuthorityInfo(
            url,
            username,
            password
        ),
        signedData,
        true
    )
    // The native result is a JSON string, and malformed JSON makes decoding throw.
    return Json.decodeFromString(NativeTimestampRequest.serializer(), result)
}

/**
 * The receiver is the file name; an existing file is removed but no new file is created.
 */
internal fun String.prepareEmptyFile(dir: File): File = File(dir, this).apply {
    // make sure file is clean
    if (exists()) delete()
}

/**
 * A new client is built per call and execute blocks the caller; the returned Response must be
 * closed.
 */
@Throws(IOException::class)
internal fun NativeTimestampRequest.postTimestampRequest(tempFile: File): Response = OkHttpClient().newCall(
    Request.Builder()
        .url(url)
        .post(tempFile.asRequestBody())
        .addHeader("Content-Type", headerContentType)
        .build()
).execute()

internal fun NativeTimestampRequest.parseTimestampResult(
    responseCode: Int,
    timestampToken: String
): NativeDigitalSignatureBinaryResult {
    // The request's data, the response code and the token go to native code as one JSON string.
    val result = NativeTimestamper.deserializeTimestampToken(
        Json.encodeToString(
            TimestampResponseData.serializer(),
            TimestampResponseData(data = data, responseCode = responseCode, timestampToken = timestampToken)
        )
    )
    return result
}

@Throws(IOException::class)
internal fun NativeTimestampRequest.writeDecodedTimestamp(tempFile: File) {
    // Invalid base64 throws IllegalArgumentException; FileOutputStream overwrites any existing
    // content.
    Base64.decode(requestData, Base64.DEFAULT).also { bytes ->
        FileOutputStream(tempFile).use { it.write(bytes) }
    }
}
