/*
 * Rewrites Vault document JSON in place so that stored values get proper types and display text.
 * Field names come from the sync response's document field metadata, grouped by field_type. Each
 * group's converter reads the string under "document__vr.<name>" and writes its result back under
 * the same key. Relationship IDs and versions become Int, and rendition sizes become Long on the
 * document. convertDocuments is the entry point: it attaches categories first and then runs every
 * conversion over the same array, so callers see the mutated objects.
 */
package vault.sync

import android.content.Context
import app.cache.optArray
import app.cache.optObjectAt
import app.cache.optStringOrNull
import app.cache2.VaultDocument
import app.station.sync.SyncApiResponse
import com.velmeria.vault.station_manager.R
import com.velmeria.vault.station_manager.objects.StationDocumentCategories
import org.json.JSONArray
import org.json.JSONObject

object DocumentPropertyConverter {
    /**
     * Collects the names of properties whose field_type matches type exactly, in metadata order.
     * Entries that are not objects, or that lack a type or name, are skipped. A missing
     * documentFields or properties gives an empty list.
     */
    private fun getFieldNamesByType(
        syncAPIResponse: SyncApiResponse,
        type: String
    ): List<String> {
        val props = mutableListOf<String>()
        val fieldsJSON = syncAPIResponse.documentFields ?: return props
        val fields = fieldsJSON.optArray("properties") ?: return props
        for (i in 0 until fields.length()) {
            val field = fields.optObjectAt(i) ?: continue
            val fieldType = field.optStringOrNull("field_type")
            if (fieldType == null || fieldType != type) continue
            val name = field.optStringOrNull("name") ?: continue
            props.add(name)
        }
        return props
    }

    private fun getPicklistFieldNames(syncAPIResponse: SyncApiResponse): List<String> {
        return getFieldNamesByType(syncAPIResponse, "Picklist")
    }

    private fun getObjectReferenceFieldNames(syncAPIResponse: SyncApiResponse): List<String> {
        return getFieldNamesByType(syncAPIResponse, "ObjectReference")
    }

    private fun getNumberFieldNames(syncAPIResponse: SyncApiResponse): List<String> {
        // The three required names are always appended, so id and the version numbers are
        // converted even with no metadata. A name that the metadata also lists as Number appears
        // twice.
        return getFieldNamesByType(syncAPIResponse, "Number") + getRequiredFieldNames()
    }

    private fun getRequiredFieldNames(): List<String> {
        return listOf("id", "major_version_number__v", "minor_version_number__v")
    }

    private fun getBooleanFieldNames(syncAPIResponse: SyncApiResponse): List<String> {
        return getFieldNamesByType(syncAPIResponse, "Boolean")
    }

    /**
     * Mutates each relationship entry in place; documents without relationship_metadata.data are
     * left as they are.
     */
    fun convertRelationshipFields(validDocumentsFromVault: JSONArray) {
        for (i in 0 until validDocumentsFromVault.length()) {
            val doc = validDocumentsFromVault.optJSONObject(i) ?: continue

            doc.optJSONObject("relationship_metadata")
                ?.optJSONArray("data")
                ?.let(::convertRelationshipNumbers)
        }
    }

    private fun convertRelationshipNumbers(relations: JSONArray) {
        val numericFields = listOf(
            "id",
            "source_doc_id__v", "source_major_version__v", "source_minor_version__v",
            "target_doc_id__v", "target_major_version__v", "target_minor_version__v"
        )
        for (i in 0 until relations.length()) {
            val rel = relations.optJSONObject(i) ?: continue

            // Only strings that fit in an Int are replaced: "42" becomes 42, while "4.5" or
            // "3000000000" stays a string.
            for (field in numericFields) {
                val value = rel.optStringOrNull(field) ?: continue
                val number = value.toIntOrNull()
                if (number != null) {
                    rel.put(field, number)
                }
            }
        }
    }

    /**
     * Skips documents that lack any level of rendition_metadata.renditions__sysr.data.
     */
    fun convertRenditionSizes(validDocumentsFromVault: JSONArray) {
        for (i in 0 until validDocumentsFromVault.length()) {
            val doc = validDocumentsFromVault.optObjectAt(i) ?: continue

            val renditions = doc.optJSONObject("rendition_metadata")
                ?.optJSONObject("renditions__sysr")
                ?.optJSONArray("data") ?: continue

            convertSizeValues(doc, renditions)
        }
    }

    /**
     * For example, "title__v" becomes "document__vr.title__v".
     */
    private fun toDocumentKey(fieldName: String): String = "document__vr.$fieldName"

    /**
     * The size is written onto the document, not onto the rendition. With renditions sized "10"
     * and "20", the document ends with 20; unparseable sizes are ignored.
     */
    private fun convertSizeValues(doc: JSONObject, renditions: JSONArray) {
        for (i in 0 until renditions.length()) {
            val rendition = renditions.optJSONObject(i) ?: continue
            val sizeText = rendition.optStringOrNull("size__sys") ?: continue
            val size = sizeText.toLongOrNull()
            if (size != null) {
                doc.put("size__sys", size)
            }
        }
    }

    /**
     * Loops field by field over every document and stores the converter's result under the
     * prefixed key, replacing the string. A null result leaves the original value untouched. The
     * context is passed through for converters that need resources.
     */
    private fun convertFields(
        docs: JSONArray,
        fieldNames: List<String>,
        converter: (VaultDocument, String, Context?) -> Any?,
        bundle: Context? = null
    ) {
        for (field in fieldNames) {
            for (i in 0 until docs.length()) {
                val doc = docs.optObjectAt(i) ?: continue
                val vaultObject = VaultDocument(doc)
                val value = converter(vaultObject, field, bundle)
                if (value != null) {
                    doc.put(toDocumentKey(field), value)
                }
            }
        }
    }

    fun convertBooleanFields(context: Context, validDocumentsFromVault: JSONArray, syncAPIResponse: SyncApiResponse) {
        val fieldNames = getBooleanFieldNames(syncAPIResponse)
        convertFields(
            validDocumentsFromVault,
            fieldNames,
            { vaultObject, field, b -> getConvertedBooleanValueToYesOrNo(vaultObject, field, b) }, context)
    }

    internal fun getConvertedBooleanValueToYesOrNo(
        vaultObject: VaultDocument,
        fieldName: String,
        context: Context?
    ): String? {
        val documentKey = toDocumentKey(fieldName)
        val value = vaultObject.json.optStringOrNull(documentKey) ?: return null
        // Only the exact strings "true" and "false" map to localized text. Any other value, or a
        // null context, yields null, so the field keeps its raw string.
        return when (value) {
            "true" -> context?.getString(R.string.task_engine_value_true)
            "false" -> context?.getString(R.string.task_engine_value_false)
            else -> null
        }
    }

    fun convertNumberFields(validDocumentsFromVault: JSONArray, syncAPIResponse: SyncApiResponse) {
        convertFields(
            validDocumentsFromVault,
            getNumberFieldNames(syncAPIResponse),
            { vaultObject, field, business -> getConvertedNumberValue(vaultObject, field, business) }
        )
    }

    /**
     * For example, "3000000000" overflows Int and becomes 3.0E9 as a Double; "abc" gives null and
     * is left unchanged.
     */
    internal fun getConvertedNumberValue(
        vaultObject: VaultDocument,
        fieldName: String,
        context: Context?
    ): Any? {
        val documentKey = toDocumentKey(fieldName)
        val value = vaultObject.json.optStringOrNull(documentKey) ?: return null
        // Whole Int strings become Int, and anything else is parsed as a Double.
        return value.toIntOrNull() ?: value.toDoubleOrNull()
    }

    fun convertObjectFields(validDocumentsFromVault: JSONArray, syncAPIResponse: SyncApiResponse) {
        convertFields(
            validDocumentsFromVault,
            getObjectReferenceFieldNames(syncAPIResponse),
            { vaultObject, field, business -> getConvertedObjectValue(vaultObject, field, business) }
        )
    }

    fun convertPicklistFields(validDocumentsFromVault: JSONArray, syncAPIResponse: SyncApiResponse) {
        convertFields(
            validDocumentsFromVault,
            getPicklistFieldNames(syncAPIResponse),
            { vaultObject, field, business -> getConvertedPicklistValue(vaultObject, field, business) }
        )
    }

    internal fun getConvertedObjectValue(
        vaultObject: VaultDocument,
        fieldName: String,
        context: Context?
    ): Any? {
        val key = toDocumentKey(fieldName)
        val value = vaultObject.json.optStringOrNull(key) ?: return null
        // Adds a space after every comma, so "a,b,c" reads "a, b, c".
        return value.replace(",", ", ")
    }

    internal fun getConvertedPicklistValue(
        vaultObject: VaultDocument,
        fieldName: String,
        context: Context?
    ): String? {
        val key = toDocumentKey(fieldName)
        val value = vaultObject.json.optStringOrNull(key) ?: return null
        // Strips all leading and trailing brackets, so "[a,b]" becomes "a,b" and "[[x]]" becomes
        // "x"; inner brackets stay.
        return value.trim('[', ']')
    }

    private fun convertAll(
        bundle: Context,
        docs: JSONArray,
        syncAPIResponse: SyncApiResponse
    ) {
        // Runs the metadata-driven field conversions first, then the fixed rendition and
        // relationship conversions, all mutating docs in place.
        convertBooleanFields(bundle, docs, syncAPIResponse)
        convertNumberFields(docs, syncAPIResponse)
        convertPicklistFields(docs, syncAPIResponse)
        convertObjectFields(docs, syncAPIResponse)
        convertRenditionSizes(docs)
        convertRelationshipFields(docs)
    }

    fun convertDocuments(
        context: Context,
        validDocumentsFromVault: JSONArray,
        didInsertFields: Boolean,
        syncAPIResponse: SyncApiResponse
    ) {
        // Categories are attached to the raw array before any conversion, with didInsertFields
        // passed through to that step.
        StationDocumentCategories.attachCategories(validDocumentsFromVault, didInsertFields)
        convertAll(context, validDocumentsFromVault, syncAPIResponse)
    }
}
