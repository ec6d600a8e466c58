/*
 * Wraps a response body so that every read through its source reports the cumulative bytes read
 * and the total length to a callback, while content type and length come from the wrapped body.
 */
package network

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer

/**
 * Progress tracking for downloads
 */
class ProgressResponseBody(
    private val originalResponseBody: ResponseBody,
    private val downloadProgress: (Long, Long) -> Unit
) : ResponseBody() {

    private var bufferedSource: BufferedSource? = null
    /**
     * Captured once; OkHttp reports -1 when the length is unknown, and that value is passed to the
     * callback unchanged.
     */
    private val totalBytes: Long = originalResponseBody.contentLength()

    override fun contentLength(): Long = totalBytes
    override fun contentType(): MediaType? = originalResponseBody.contentType()

    override fun source(): BufferedSource {
        // Wrapped lazily once, so repeated source() calls share one byte counter.
        if (bufferedSource == null) {
            bufferedSource = wrapSource(originalResponseBody.source()).buffer()
        }
        return bufferedSource!!
    }

    private fun wrapSource(source: Source): Source {
        return object : ForwardingSource(source) {
            private var bytesRead = 0L

            override fun read(
                sink: Buffer,
                byteCount: Long
            ): Long {
                val bytes = super.read(sink, byteCount)
                // At end of stream read returns -1, which adds nothing, yet the callback still
                // fires.
                bytesRead += if (bytes != -1L) bytes else 0
                // Report cumulative bytes read against the total length
                downloadProgress(bytesRead, totalBytes)
                return bytes
            }
        }
    }
}
