/*
 * Maps a code point index in UTF-8 bytes onto a UTF-16 char index, and holds hex digit helpers
 * plus a byte-range write into an okio Buffer. codePointIndex walks the bytes once and branches on
 * each lead byte. It checks continuation bytes and stops at overlong, surrogate or out-of-range
 * values.
 */
package app.text

import okio.Buffer
import okio.ByteString

/**
 * UTF-8 and hex helpers for byte strings.
 */
object TextCodec {
    /**
     * Maps a nibble value from 0 to 15 to its lowercase digit, so 10 becomes 'a'.
     */
    internal val hexDigits = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')

    /**
     * Converts code point index [i] of the UTF-8 bytes [bs] into a UTF-16 char index.
     * Returns -1 if malformed bytes or control characters other than line breaks come first.
     */
    internal fun codePointIndex(bs: ByteArray, i: Int): Int {
        // utf8Count counts decoded code points, pos is the byte offset and utf16 is the count of
        // UTF-16 units so far.
        var utf8Count = 0
        var pos = 0
        var utf16 = 0
        // For the bytes of "aé😀", i = 2 gives 2 and i = 3 gives 4, because the emoji takes two
        // UTF-16 units.
        while (pos < bs.size) {
            val b = bs[pos].toInt()
            if (b >= 0) {
                if (utf8Count++ == i) {
                    return utf16
                }
                val codePoint = b
                if ((codePoint != '\n'.code && codePoint != '\r'.code &&
                        ((codePoint in 0x00..0x1F) || codePoint in 0x7F..0x9F)) ||
                    codePoint == 0xfffd
                ) return -1
                utf16 += if (codePoint < 0x10000) 1 else 2
                pos++
                while (pos < bs.size) {
                    val b1 = bs[pos].toInt()
                    if (b1 < 0) break
                    pos++
                    if (utf8Count++ == i) {
                        return utf16
                    }
                    val cp1 = b1
                    if ((cp1 != '\n'.code && cp1 != '\r'.code &&
                            ((cp1 in 0x00..0x1F) || cp1 in 0x7F..0x9F)) ||
                        cp1 == 0xfffd
                    ) return -1
                    utf16 += if (cp1 < 0x10000) 1 else 2
                }
            } else if (b shr 5 == -2) {
                // A truncated or malformed sequence ends the walk. It still yields utf16 if it
                // sits exactly at index i, and -1 otherwise.
                if (bs.size <= pos + 1) return if (utf8Count == i) utf16 else -1
                val b1 = bs[pos + 1].toInt()
                if (b1 and 0xc0 != 0x80) return if (utf8Count == i) utf16 else -1
                // The xor constant cancels the sign extension and marker bits. For example, 0xC3
                // 0xA9 gives 0xF69 before that last xor and 0xE9 after it.
                val cp = b shl 6 xor b1 xor 0x0f80
                // Overlong forms fail here; 0xC0 0x80 decodes to 0.
                if (cp < 0x80) return if (utf8Count == i) utf16 else -1
                if (utf8Count++ == i) {
                    return utf16
                }
                if ((cp != '\n'.code && cp != '\r'.code &&
                        ((cp in 0x00..0x1F) || cp in 0x7F..0x9F)) ||
                    cp == 0xfffd
                ) return -1
                utf16 += if (cp < 0x10000) 1 else 2
                pos += 2
            } else if (b shr 4 == -2) {
                if (bs.size <= pos + 2) return if (utf8Count == i) utf16 else -1
                val b1 = bs[pos + 1].toInt()
                if (b1 and 0xc0 != 0x80) return if (utf8Count == i) utf16 else -1
                val b2 = bs[pos + 2].toInt()
                if (b2 and 0xc0 != 0x80) return if (utf8Count == i) utf16 else -1
                val cp = b shl 12 xor (b1 shl 6) xor b2 xor -0x1e080
                if (cp < 0x800) return if (utf8Count == i) utf16 else -1
                if (cp in 0xd800..0xdfff) return if (utf8Count == i) utf16 else -1
                if (utf8Count++ == i) {
                    return utf16
                }
                if ((cp != '\n'.code && cp != '\r'.code &&
                        ((cp in 0x00..0x1F) || cp in 0x7F..0x9F)) ||
                    cp == 0xfffd
                ) return -1
                utf16 += if (cp < 0x10000) 1 else 2
                pos += 3
            } else if (b shr 3 == -2) {
                if (bs.size <= pos + 3) return if (utf8Count == i) utf16 else -1
                val b1 = bs[pos + 1].toInt()
                if (b1 and 0xc0 != 0x80) return if (utf8Count == i) utf16 else -1
                val b2 = bs[pos + 2].toInt()
                if (b2 and 0xc0 != 0x80) return if (utf8Count == i) utf16 else -1
                val b3 = bs[pos + 3].toInt()
                if (b3 and 0xc0 != 0x80) return if (utf8Count == i) utf16 else -1
                val cp = b shl 18 xor (b1 shl 12) xor (b2 shl 6) xor b3 xor 0x381f80
                if (cp > 0x10ffff) return if (utf8Count == i) utf16 else -1
                if (cp in 0xd800..0xdfff) return if (utf8Count == i) utf16 else -1
                // A four-byte form has to decode to a supplementary code point, which is why it
                // adds two UTF-16 units below.
                if (cp < 0x10000) return if (utf8Count == i) utf16 else -1
                if (utf8Count++ == i) {
                    return utf16
                }
                if ((cp != '\n'.code && cp != '\r'.code &&
                        ((cp in 0x00..0x1F) || cp in 0x7F..0x9F)) ||
                    cp == 0xfffd
                ) return -1
                utf16 += if (cp < 0x10000) 1 else 2
                pos += 4
            } else {
                return if (utf8Count == i) utf16 else -1
            }
        }
        // This is reached only when i is at least the number of code points, so it returns the
        // full UTF-16 length; "ab" with i = 5 gives 2.
        return utf16
    }

    internal fun writeSegment(source: ByteString, buffer: Buffer, offset: Int, byteCount: Int) {
        // offset and byteCount go unchanged to okio's Buffer.write, which throws when the range
        // falls outside the array.
        buffer.write(source.j(), offset, byteCount)
    }

    /**
     * Either case is accepted, so 'B' and 'b' both give 11.
     */
    internal fun decodeHexDigit(c: Char): Int = when (c) {
        in '0'..'9' -> c - '0'
        in 'a'..'f' -> c - 'a' + 10
        in 'A'..'F' -> c - 'A' + 10
        else -> throw IllegalArgumentException("Unexpected hex digit: $c")
    }
}
