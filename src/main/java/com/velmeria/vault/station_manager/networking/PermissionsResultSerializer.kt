/*
 * Decodes a PermissionsResult from a JSON object nested in another JSON document by handing the
 * object to the generated serializer of PermissionsResult. It is only for reading; encoding
 * produces nothing.
 */
package com.velmeria.vault.station_manager.networking

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject

object PermissionsResultSerializer : KSerializer<PermissionsResult> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("clientPermissionsResponse", PrimitiveKind.STRING)
    override fun deserialize(decoder: Decoder): PermissionsResult {
        // The cast means this serializer works only with the Json format, and the element must be
        // an object for the next line's cast.
        val json = (decoder as JsonDecoder).decodeJsonElement()
        // Re-encodes the object to text and decodes it with a lenient Json, so the two flags are
        // read by their SerialName keys.
        return Json { isLenient = true }.decodeFromString(PermissionsResult.serializer(), (json as JsonObject).toString())
    }

    override fun serialize(encoder: Encoder, value: PermissionsResult) {}

}
