package app.cache2

import error.display.StationManagerError
import java.io.InputStream

/**
 * Result of opening a cached document file: the stream, or the error that occurred.
 *
 * The caller owns the stream.
 */
public data class FileInputStreamResult(
    public val inputStream: InputStream?,
    public val error: StationManagerError?
)
