/*
 * Wraps any value as a JSON primitive whose content is the value's string form. Equality and
 * hashing use only the string flag and that content.
 */
package app.json

import app.json.internal.printQuoted
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.JsonPrimitive

/**
 * A JsonPrimitive that represents a value as a String.
 */
class JsonLiteral(
    body: Any,
    override val isString: Boolean,
    val serialDescriptor: SerialDescriptor? = null
) : JsonPrimitive() {

    override val content: String = body.toString()

    init {
        // A descriptor, when given, must be inline, otherwise construction throws
        // IllegalArgumentException.
        require(serialDescriptor == null || serialDescriptor.isInline)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || JsonLiteral::class.java != other.javaClass) return false
        val otherObj = other as JsonLiteral
        return if (isString != otherObj.isString) false else content == otherObj.content
    }

    override fun hashCode(): Int = isString.hashCode() * 31 + content.hashCode()

    /**
     * String literals are printed quoted through printQuoted, others print their raw content, so a
     * body of 1 with isString false prints 1.
     */
    override fun toString(): String = if (isString) buildString { printQuoted(content) } else content
}
