/*
 * Describes one cached JSON field as a name and a column type. It turns that pair into a table
 * Column, and it pulls the field's value out of a JSONObject through JsonValues. The companion
 * serializer writes the pair as two strings and reads them back in the same order.
 */
package com.velmeria.vault.station_manager.sdk.Cache.JSON

import com.velmeria.vault.station_manager.helpers.JsonValues
import com.velmeria.vault.station_manager.sdk.Cache.Column
import kotlinx.serialization.Decoder
import kotlinx.serialization.Encoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.PrimitiveDescriptor
import kotlinx.serialization.PrimitiveKind
import kotlinx.serialization.SerialDescriptor
import kotlinx.serialization.Serializer
import org.json.JSONObject

open class VaultJSONField constructor(open val fieldName: String, open val fieldType: ColumnType) {

    private val idFieldName = "stationDocumentId"

    fun toColumn() : Column {
        // Only the field named stationDocumentId becomes a PRIMARY KEY, NOT NULL column; every
        // other field gets no constraints.
        return Column(fieldName, fieldType, if(fieldName == idFieldName) arrayOf("PRIMARY KEY", "NOT NULL") else null)
    }

    open fun extractValue(json: JSONObject) : Any? {
        return JsonValues.extract(json, fieldName)
    }

    override fun toString(): String {
        return "FieldName: $fieldName, FieldType: ${fieldType.name}"
    }

    @Serializer(forClass = VaultJSONField::class)
    companion object : KSerializer<VaultJSONField> {
        override val descriptor: SerialDescriptor = PrimitiveDescriptor("VaultJSONField", PrimitiveKind.STRING)

        override fun serialize(encoder: Encoder, obj: VaultJSONField) {
            // The name is written before the type name, and deserialize depends on this order to
            // decode the two strings correctly.
            encoder.encodeString(obj.fieldName)
            encoder.encodeString(obj.fieldType.name)
        }

        override fun deserialize(decoder: Decoder): VaultJSONField {
            val fieldName = decoder.decodeString()
            val sType = decoder.decodeString()
            val type = ColumnType.fromName(sType)
            return VaultJSONField(fieldName, type)
        }
    }
}
