/*
 * Copies source into target in 8 KB chunks until read returns zero or less; neither stream is
 * closed.
 */
package app.crypto

import java.io.InputStream
import java.io.OutputStream

fun copyStream(source: InputStream, target: OutputStream) {
    val buffer = ByteArray(8 * 1024)
    while (true) {
        val n = source.read(buffer)
        if (n <= 0) break
        target.write(buffer, 0, n)
    }
}
