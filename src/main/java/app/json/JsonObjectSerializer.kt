/*
 * Reads and writes JsonObject values as maps from string keys to JsonElement values, delegating to
 * MapSerializer with JsonElementSerializer. Each direction first calls asJsonEncoder or
 * asJsonDecoder on the stream and then hands off to the map serializer. Deserialization wraps the
 * decoded map in a new JsonObject. The private descriptor forwards every structural query to the
 * map serializer's descriptor and changes only the serial name.
 */
package app.json

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.*
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonObject

/**
 * Serializer for [JsonObject] that delegates to a map serializer of string keys and JSON elements.
 */
object JsonObjectSerializer : KSerializer<JsonObject> {

    @OptIn(ExperimentalSerializationApi::class)
    override val descriptor: SerialDescriptor = JsonObjectDescriptor

    fun writeJson(encoder: Encoder, value: JsonObject) {
        encoder.asJsonEncoder()
        MapSerializer(String.serializer(), JsonElementSerializer).serialize(encoder, value)
    }

    /**
     * serialize only forwards to writeJson, so both entry points share one encoding path.
     */
    override fun serialize(encoder: Encoder, value: JsonObject) = writeJson(encoder, value)

    override fun deserialize(decoder: Decoder): JsonObject {
        decoder.asJsonDecoder()
        return JsonObject(MapSerializer(String.serializer(), JsonElementSerializer).deserialize(decoder))
    }

    private object JsonObjectDescriptor : SerialDescriptor {
        override val serialName: String = "kotlinx.serialization.json.JsonObject"
        /**
         * Element names, indices, annotations, kind and count all come from this map descriptor,
         * so the object is described as a map while reporting its own serial name.
         */
        private val delegate = MapSerializer(String.serializer(), JsonElementSerializer).descriptor

        override fun getElementAnnotations(index: Int): List<Annotation> = delegate.getElementAnnotations(index)

        override fun getElementDescriptor(index: Int): SerialDescriptor = delegate.getElementDescriptor(index)

        override fun getElementIndex(name: String): Int = delegate.getElementIndex(name)

        override fun getElementName(index: Int): String = delegate.getElementName(index)

        override fun isElementOptional(index: Int): Boolean = delegate.isElementOptional(index)

        override val annotations: List<Annotation> get() = delegate.annotations
        override val elementsCount: Int get() = delegate.elementsCount
        override val isInline: Boolean get() = delegate.isInline
        override val isNullable: Boolean get() = delegate.isNullable
        override val kind: SerialKind get() = delegate.kind
    }
}
