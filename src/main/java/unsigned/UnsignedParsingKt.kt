/*
 * Parses strings into unsigned integers in a given radix, with base 10 as the default. The OrNull
 * variants return null on bad or out-of-range input, and the plain variants turn that null into
 * numberFormatError. One leading '+' is allowed and '-' is not. UShort and UByte reuse the UInt
 * parser and then check their own maximum.
 */
package unsigned

public fun String.toUInt(): UInt = toUIntOrNull() ?: numberFormatError(this)

public fun String.toUIntOrNull(): UInt? = toUIntOrNull(10)

public fun String.toUIntOrNull(radix: Int): UInt? {
    checkRadix(radix)

    val length = length
    if (length == 0) return null

    var index = 0
    val firstChar = this[0]
    // Both '+' and '-' sort below '0'. Only '+' followed by at least one more character passes, so
    // "-5" and "+" alone return null.
    if (firstChar < '0') {
        if (length == 1 || firstChar != '+') return null
        index = 1
    }

    val uRadix = radix.toUInt()
    // UInt.MAX_VALUE / 36, safe for every radix; narrowed to the actual radix once exceeded
    var limit = 119304647u

    var result = 0u
    while (index < length) {
        val digit = digitOf(this[index], radix)

        if (digit < 0)  return null;
        // The first time result passes the radix-36 bound, the bound is narrowed to the real
        // radix. For radix 10 it becomes 429496729, and any later excess returns null.
        if (result > limit) {
            if (limit != 119304647u)
                return null
            limit = UInt.MAX_VALUE / uRadix
            if (result > limit) return null
        }

        val next = result * uRadix
        result = next + digit.toUInt()

        // The addition can still wrap. In "4294967296", 429496729 * 10 = 4294967290, and adding 6
        // wraps to 0, which is less than next.
        if (result < next) return null // detecting strings with huge numbers

        index++
    }

    return result
}

public fun String.toULong(): ULong = toULongOrNull() ?: numberFormatError(this)

public fun String.toULongOrNull(): ULong? = toULongOrNull(10)

public fun String.toULongOrNull(radix: Int): ULong? {
    checkRadix(radix)

    val length = length
    if (length == 0) return null

    var index = 0
    val firstChar = this[0]
    if (firstChar < '0') {
        if (length == 1 || firstChar != '+') return null
        index = 1
    }

    val uRadix = radix.toULong()
    // ULong.MAX_VALUE / 36, safe for every radix; narrowed to the actual radix once exceeded
    var limit = 512409557603043100uL

    var result = 0uL
    while (index < length) {
        val digit = digitOf(this[index], radix)

        if (digit < 0)  return null;
        if (result > limit) {
            if (limit != 512409557603043100uL)
                return null
            limit = ULong.MAX_VALUE / uRadix
            if (result > limit) return null
        }

        val next = result * uRadix
        result = next + digit.toUInt()

        // Same wrap check as the UInt parser, applied to the ULong sum.
        if (result < next) return null // detecting strings with huge numbers

        index++
    }

    return result
}

public fun String.toUShort(): UShort = toUShortOrNull() ?: numberFormatError(this)

public fun String.toUShortOrNull(): UShort? = toUShortOrNull(10)

public fun String.toUShortOrNull(radix: Int): UShort? {
    val u = toUIntOrNull(radix) ?: return null
    // "70000" parses as a UInt but exceeds 65535, so it returns null here.
    if (u > UShort.MAX_VALUE) return null
    return u.toUShort()
}

public fun String.toUByte(): UByte = toUByteOrNull() ?: numberFormatError(this)

public fun String.toUByteOrNull(): UByte? = toUByteOrNull(10)

public fun String.toUByteOrNull(radix: Int): UByte? {
    val u = toUIntOrNull(radix) ?: return null
    if (u > UByte.MAX_VALUE) return null
    return u.toUByte()
}

/**
 * Going through Long keeps values above Int.MAX_VALUE non-negative; checkRadix returns the radix
 * it validated.
 */
public fun UInt.toString(radix: Int): String = toLong().toString(checkRadix(radix))
