/*
 * Describes a document field whose value sits in a JSON object under an internal key, which by
 * default is the field name with a fixed prefix. A hand-written serializer writes the internal
 * key, the name and the type name as three strings in a row, and reads them back in the same
 * order.
 */
package com.velmeria.vault.station_manager.objects

import app.cache.optValue
import com.velmeria.vault.station_manager.ims.Cache.JSON.FieldType
import com.velmeria.vault.station_manager.ims.Cache.JSON.VaultJSONField
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import org.json.JSONObject

@Serializable(VaultJSONDocumentField.Companion::class)
open class VaultJSONDocumentField(fieldName:String, fieldType: FieldType, val internalJSONFieldName: String = "document__vr.$fieldName") : VaultJSONField(fieldName, fieldType) {
    override val fieldName: String = fieldName
    override val fieldType: FieldType = fieldType

    override fun extractValue(json: JSONObject): Any? {
        // Looks up the stored internal key, not fieldName; for example, fieldName "title" with the
        // default key reads "document__vr.title".
        return json.optValue(internalJSONFieldName)
    }
    companion object: KSerializer<VaultJSONDocumentField> {
        override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("VaultJSONDocumentField", PrimitiveKind.STRING)

        override fun deserialize(decoder: Decoder): VaultJSONDocumentField {
            val internalJSONFieldName = decoder.decodeString()
            val name = decoder.decodeString()
            val fieldType = decoder.decodeString()
            // The key is passed explicitly so the default prefix is not applied a second time to
            // an already-prefixed value.
            return VaultJSONDocumentField(name, FieldType.fromString(fieldType),internalJSONFieldName)
        }
        override fun serialize(encoder: Encoder, obj: VaultJSONDocumentField) {
            // The order must match deserialize: key first, then name, then type name.
            encoder.encodeString(obj.internalJSONFieldName)
            encoder.encodeString(obj.fieldName)
            encoder.encodeString(obj.fieldType.name)
        }
    }
}
