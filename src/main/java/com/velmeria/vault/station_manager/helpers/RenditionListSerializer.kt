package com.velmeria.vault.station_manager.helpers

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject

/**
 * Custom serializer for handling a JSON object containing a "data" field with an array of Rendition.
 * It first extracts the "data" field from the JSON object, deserializes it as a list of Rendition,
 * and then filters out any renditions that do not have a positive size.
 */
object RenditionListSerializer : KSerializer<List<Rendition>> {
    override val descriptor = PrimitiveSerialDescriptor("renditionDataResponse", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: List<Rendition>) {
        // no-op
    }

    /**
     * A missing or non-array "data" field yields an empty list. A non-JSON decoder or a non-object
     * root throws ClassCastException.
     */
    override fun deserialize(decoder: Decoder): List<Rendition> {
        // Cast the decoder to JsonDecoder to access JSON-specific decoding capabilities
        val jsonDecoder = decoder as JsonDecoder
        // Decode the entire JSON element into a JsonObject
        val jsonObject = jsonDecoder.decodeJsonElement() as JsonObject
        // Extract the "data" field from the JSON object
        val dataArray = jsonObject["data"] as? JsonArray ?: JsonArray(emptyList())
        // Deserialize the "data" array into a list of Rendition using a JSON configuration
        val renditionList =
            Json { ignoreUnknownKeys = true }.decodeFromString(ListSerializer(Rendition.serializer()), dataArray.toString())
        // Keeps only sizes above zero in their original order: sizes null, 0 and 512 leave just
        // the 512 entry.
        val renditionListWithSize = mutableListOf<Rendition>()
        renditionList.forEach { rendition ->
            if (rendition.renditionSize != null && rendition.renditionSize > 0) {
                renditionListWithSize.add(rendition)
            }
        }
        // Renditions without a positive size have been filtered out
        return renditionListWithSize
    }
}
