/*
 * Turns bytes into an uppercase hex string, two digits per byte.
 */
package app.crypto

fun ByteArray.toHex(): String = this.joinToString(separator = "") { "%02X".format(it.toInt() and 0xFF) }
