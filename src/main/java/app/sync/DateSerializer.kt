/*
 * Serializes a Date as the decimal string of its epoch milliseconds and reads it back the same
 * way, so the value round-trips exactly to the millisecond.
 */
package app.sync

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.util.Date

object DateSerializer : KSerializer<Date> {
    override val descriptor: SerialDescriptor
        get() = PrimitiveSerialDescriptor("Date", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Date) {
        encodeDate(encoder, value)
    }

    override fun deserialize(decoder: Decoder): Date {
        // A string that is not a whole number makes toLong throw NumberFormatException.
        return Date(decoder.decodeString().toLong())
    }

    fun encodeDate(encoder: Encoder, value: Date) {
        encoder.encodeString(value.time.toString())
    }
}
