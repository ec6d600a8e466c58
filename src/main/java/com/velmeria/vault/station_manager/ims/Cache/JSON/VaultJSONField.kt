/*
 * Describes one JSON field to cache by its name and FieldType. FieldSchemas turns each field into
 * a table column through toColumnDefinition, and JsonEntryParser reads each field's value from a
 * response through extractValue. The companion also acts as the field's serializer.
 */
package com.velmeria.vault.station_manager.ims.Cache.JSON

import com.velmeria.vault.station_manager.ims.Cache.CacheTableColumn
import app.cache.optValue
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import org.json.JSONObject

@Serializable(with = VaultJSONField.Companion::class)
open class VaultJSONField(open val fieldName: String, open val fieldType: FieldType) {
    // name of the field whose column is the table's primary key.
    // Note: should this field be modifiable?
    val primaryKeyColumn = "stationDocumentId"

    fun toColumnDefinition(): CacheTableColumn {
        // Only a field named stationDocumentId becomes PRIMARY KEY NOT NULL; every other column
        // gets null constraints.
        val constraints = if (fieldName == primaryKeyColumn) arrayOf(
            "PRIMARY KEY",
            "NOT NULL"
        ) else null
        return CacheTableColumn(name = fieldName, fieldType = fieldType, constraints = constraints)
    }

    /**
     * This is open so a subclass can change how a value is read; parseResponse leaves the field
     * out whenever this returns null.
     */
    open fun extractValue(json: JSONObject): Any? {
        return json.optValue(fieldName)
    }

    override fun toString(): String {
        return "FieldName: $fieldName, FieldType: ${fieldType.name}"
    }

    // Serializes a field as one string: its name, a space, then its type name
    companion object : KSerializer<VaultJSONField> {
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("VaultJSONField", PrimitiveKind.STRING)

        override fun deserialize(decoder: Decoder): VaultJSONField {
            val value = decoder.decodeString()
            // Splitting at the last space keeps spaces inside names: "unit price NUMBER" gives
            // "unit price" and "NUMBER".
            val fieldName = value.substringBeforeLast(' ')
            // With no space, both calls return the whole string, so "TEXT" decodes to a field
            // named TEXT of type TEXT, and any other such string throws in fromString.
            val fieldType = value.substringAfterLast(' ')
            return VaultJSONField(fieldName, FieldType.fromString(fieldType))
        }

        override fun serialize(encoder: Encoder, obj: VaultJSONField) {
            encoder.encodeString(obj.fieldName + " " + obj.fieldType.name)
        }
    }
}
