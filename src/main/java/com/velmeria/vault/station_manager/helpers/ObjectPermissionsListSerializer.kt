package com.velmeria.vault.station_manager.helpers

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject

/**
 * Custom serializer for handling a JSON object containing a "data" field with an array of ObjectPermissions.
 * It first extracts the "data" field from the JSON object and then deserializes it as a list of ObjectPermissions.
 */
object ObjectPermissionsListSerializer : KSerializer<List<ObjectPermissions>> {
    @OptIn(InternalSerializationApi::class)
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("java.util.Date")

    override fun serialize(encoder: Encoder, value: List<ObjectPermissions>) {
        // no-op
    }

    /**
     * A missing or non-array "data" field yields an empty list. A non-JSON decoder or a non-object
     * root throws ClassCastException. Unknown keys in each entry are ignored.
     */
    override fun deserialize(decoder: Decoder): List<ObjectPermissions> {
        // Cast the decoder to JsonDecoder to access JSON-specific decoding capabilities
        val jsonDecoder = decoder as JsonDecoder
        // Decode the entire JSON element into a JsonObject
        val jsonObject = jsonDecoder.decodeJsonElement() as JsonObject
        // Extract the "data" field from the JSON object
        val dataArray = jsonObject["data"] as? JsonArray ?: JsonArray(emptyList())
        // Deserialize the "data" array into a list of ObjectPermissions using a JSON configuration
        return Json { ignoreUnknownKeys = true }.decodeFromString(
            ListSerializer(ObjectPermissions.serializer()),
            dataArray.toString()
        )
    }
}
