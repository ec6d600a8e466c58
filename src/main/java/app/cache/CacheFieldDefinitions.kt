/*
 * Keeps the shared set of Vault document field definitions and stores per-vault, per-cache lists
 * of query fields as JSON files in app storage. saveCustomFields merges the caller's fields with
 * two fixed extras and documentFields, drops repeated field names, and passes the result to
 * writeFieldsToDisk. loadCustomFields reads the same file back, and loadFieldsOrDefault falls back
 * to documentFields when nothing can be read. Every file path comes from getCacheFile, and the
 * delete, write and read steps all hold one shared lock so they never overlap. It also turns
 * single document values into display strings, using string resources for booleans.
 */
package app.cache

import android.content.Context
import android.content.res.Resources
import app.cache2.VaultDocument
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.R
import com.velmeria.vault.station_manager.ims.Cache.JSON.FieldType
import com.velmeria.vault.station_manager.objects.VaultJSONDocumentField
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.json.JSONArray
import galnotro.GalnoTro
import java.io.File
import java.io.FileInputStream

abstract class CacheFieldDefinitions {

    companion object {
        /**
         * Mutable and shared by all callers; while it is null, the previous document number name
         * resolves to an empty string.
         */
        var resources: Resources? = null
        val vaultDocumentIdField: VaultJSONDocumentField = VaultJSONDocumentField("vaultDocumentId", FieldType.TEXT, "document__vr.id")
        val nameField: VaultJSONDocumentField = VaultJSONDocumentField("name__v", FieldType.TEXT)
        val documentNumberField: VaultJSONDocumentField = VaultJSONDocumentField("document_number__v", FieldType.TEXT)
        val lifecycleField: VaultJSONDocumentField = VaultJSONDocumentField("lifecycle__v", FieldType.TEXT)
        val typeField: VaultJSONDocumentField = VaultJSONDocumentField("type__v", FieldType.TEXT)
        val typeToNameField: VaultJSONDocumentField = VaultJSONDocumentField("typeToName", FieldType.TEXT)
        val subtypeField: VaultJSONDocumentField = VaultJSONDocumentField("subtype__v", FieldType.TEXT)
        val subtypeToNameField: VaultJSONDocumentField = VaultJSONDocumentField("subtypeToName", FieldType.TEXT)
        val classificationField: VaultJSONDocumentField = VaultJSONDocumentField("classification__v", FieldType.TEXT)
        val classificationToNameField: VaultJSONDocumentField = VaultJSONDocumentField("classificationToName", FieldType.TEXT)
        val effectiveDateField: VaultJSONDocumentField = VaultJSONDocumentField("effective_date__v", FieldType.TEXT)
        val idField: VaultJSONDocumentField = VaultJSONDocumentField("id", FieldType.TEXT, "id")
        /**
         * Has the same field name as nameField, so de-duplication by field name treats the two as
         * one entry.
         */
        val nameLookupField: VaultJSONDocumentField = VaultJSONDocumentField("name__v", FieldType.TEXT, "name__v")
        /**
         * Part of documentFields and minimalFields, so it is saved and loaded with them.
         */
        val modifiedDateField: VaultJSONDocumentField = VaultJSONDocumentField("modified_date__v", FieldType.TEXT, "modified_date__v")
        val versionModifiedDateField: VaultJSONDocumentField = VaultJSONDocumentField("version_modified_date__v", FieldType.TEXT)
        private val lastModifiedByField: VaultJSONDocumentField = VaultJSONDocumentField("last_modified_by__v", FieldType.TEXT)
        private val formatField: VaultJSONDocumentField = VaultJSONDocumentField("format__v", FieldType.TEXT)
        private val formatCopyField: VaultJSONDocumentField = VaultJSONDocumentField("format__v", FieldType.TEXT)
        val majorVersionNumberField: VaultJSONDocumentField = VaultJSONDocumentField("major_version_number__v", FieldType.TEXT)
        val minorVersionNumberField: VaultJSONDocumentField = VaultJSONDocumentField("minor_version_number__v", FieldType.TEXT)
        private val owningDepartmentField: VaultJSONDocumentField = VaultJSONDocumentField("owning_department__v", FieldType.TEXT)
        val categoryField: VaultJSONDocumentField = VaultJSONDocumentField("category", FieldType.TEXT)
        /**
         * Guards every cache file operation (deleteCache, loadCustomFields and the write step of
         * writeFieldsToDisk), so a read never sees a half-written file.
         */
        private val lock: Any = Any()
        /**
         * Default field set: returned when no saved list can be loaded, and appended to every list
         * that is saved.
         */
        val documentFields: List<VaultJSONDocumentField> = listOf(
            idField,
            vaultDocumentIdField,
            nameField,
            documentNumberField,
            lifecycleField,
            typeField,
            subtypeField,
            classificationField,
            effectiveDateField,
            modifiedDateField
        )
        /**
         * Four-field subset of documentFields.
         */
        val minimalFields: List<VaultJSONDocumentField> = listOf(
            effectiveDateField,
            idField,
            modifiedDateField,
            vaultDocumentIdField
        )

        /**
         * @return the string resource for the previous document number field, or an empty string when no [resources] are set.
         */
        private val previousDocumentNumberFieldName: String
            get() {
                // Reads the shared var once into a local, so the null check and the getString call
                // see the same value.
                val resources: Resources? = this.resources
                return resources?.getString(R.string.vault_field_prev_doc_number) ?: ""
            }

        fun createTextField(fieldName: String): VaultJSONDocumentField =
            VaultJSONDocumentField(fieldName, FieldType.TEXT)

        /**
         * Pairs the previous document number field with its string resource.
         */
        fun getPreviousDocumentNumberPairs(): Array<Pair<String, String>> {
            val pDocNumName = previousDocumentNumberFieldName
            // Holds a single pair; its second part is empty while resources is null.
            return arrayOf("previous_document_number__c" to pDocNumName)
        }

        fun deleteCache(cacheName: String, vault: Vault, context: Context) {
            synchronized(lock) {
                val fileForDisk: File = getCacheFile(cacheName, context, vault)
                // A missing file is left alone, and the result of delete is not checked.
                if (fileForDisk.exists()) fileForDisk.delete()
            }
        }

        /**
         * Save the custom list of document fields based on a new Query. Before saving, the previous document number fields
         * and the default document fields are added and the list is de-duplicated by field name.
         */
        fun saveCustomFields(fieldsFromDisk: List<VaultJSONDocumentField>, name: String, vault: Vault, context: Context) {
            // These two extras always go into the saved list, even when the caller's list lacks
            // them.
            val fields = listOf(
                VaultJSONDocumentField("previous_document_number__c", FieldType.TEXT),
                VaultJSONDocumentField("previous_document_number__vs", FieldType.TEXT),
            )
            val queryFields = fieldsFromDisk.toMutableList()
            queryFields.addAll(fields)
            queryFields.addAll(documentFields)
            val nameHelperSet = hashSetOf<String>()
            // HashSet.add returns false for a name already seen, so only the first field with each
            // name is kept and the caller's fields win over the defaults. For example, input
            // [name__v, foo__c] keeps name__v, foo__c, the two previous number fields, then the
            // other nine documentFields entries, dropping nameField.
            val uniqueCustomFields = queryFields.filter { vaultJSONDocumentField ->
                nameHelperSet.add(vaultJSONDocumentField.fieldName)
            }
            writeFieldsToDisk(uniqueCustomFields, name, vault, context)
        }

        fun loadCustomFields(
            cacheName: String,
            vault: Vault,
            context: Context,
        ): List<VaultJSONDocumentField>? {
            synchronized(lock) {
                val cacheFile = getCacheFile(cacheName, context, vault)
                try {
                    // A missing file yields null, which loadFieldsOrDefault turns into the
                    // defaults.
                    if (!cacheFile.exists()) {
                        return null
                    }
                    val fileContent = FileInputStream(cacheFile)
                        .bufferedReader(charset = Charsets.UTF_8)
                        .use {
                            it.readText()
                        }
                    val jsonCodec = Json.Default
                    if (fileContent != null) {
                        try {
                            // An empty file skips decoding and falls through to the debug log
                            // below.
                            if (fileContent.length != 0) {
                                val fieldSerializer = VaultJSONDocumentField.serializer()
                                return jsonCodec.decodeFromString(ListSerializer(fieldSerializer), fileContent)
                            }
                        } catch (e: Exception) {
                            GalnoTro.logThrowable(e)
                            return null
                        }
                    }
                    GalnoTro.logDebug("getCustomFieldsFromDisk() error: empty file content")
                    return null
                } catch (th: Throwable) {
                    GalnoTro.logThrowable(th)
                    GalnoTro.logDebug("getCustomFieldsFromDisk() error: vaultId: ${vault.id} file:${cacheFile.absolutePath}")
                    return null
                }
            }
        }

        /**
         * Returns [VaultDocument] field values (by [fieldKey]) formatted as strings.
         *      [String] values will be returned as is
         *      [Boolean] values will be returned as translated strings
         *      [JSONArray] values will be returned as a comma separated list of their String items
         */
        fun getFieldValueAsString(context: Context, vaultObject: VaultDocument, fieldKey: String): String {
            val value = vaultObject.json.optValue(fieldKey)
            // The runtime type of the value picks the format: a Double of 3.0 gives "3.0", while a
            // Long, a null or any other type gives "".
            return when (value) {
                is Int -> value.toString()
                is Double -> value.toString()
                is JSONArray -> {
                    value.joinStrings()
                }
                is Boolean -> {
                    context.booleanText(value)
                }
                is String -> value
                else -> ""
            }
        }

        /**
         * Loads saved list of query fields, with a default to the CacheFieldDefinitions.documentFields
         */
        fun loadFieldsOrDefault(cacheName: String, vault: Vault, context: Context): List<VaultJSONDocumentField> {
            // A new list is built from documentFields on each fallback, so callers never receive
            // documentFields itself.
            return loadCustomFields(cacheName, vault, context) ?: documentFields.toMutableList()
        }

        /**
         * Returns a comma separated list of the [JSONArray] String items.
         * Items that are not Strings are skipped.
         */
        private fun JSONArray.joinStrings() =
            (0 until length()).map { itemAt(this, it) }
                .filterIsInstance<String>()
                .joinToString(", ")

        /**
         * Returns the translated string resource for [value].
         */
        private fun Context.booleanText(value: Boolean) =
            if (value) {
                getString(R.string.selection_yes)
            } else {
                getString(R.string.selection_no)
            }

        private fun writeFieldsToDisk(list: List<VaultJSONDocumentField>, cacheName: String, vault: Vault, context: Context) {
            val fieldSerializer = VaultJSONDocumentField.serializer()
            // Encoding happens before the lock is taken, so only the file steps are serialized.
            val fileContents: String = Json.Default.encodeToString(ListSerializer(fieldSerializer), list)
            synchronized(lock) {
                val fileForDisk: File = getCacheFile(cacheName, context, vault)
                // The file is deleted and recreated before writing, so the new list fully replaces
                // the old content.
                fileForDisk.delete()
                fileForDisk.createNewFile()
                fileForDisk.writeText(fileContents)
            }
        }

        private fun getCacheFile(cacheName: String, context: Context, vault: Vault): File {
            // Mode 0 is private app storage; getDir creates the directory if it is absent.
            val stationManagerDir = context.getDir("StationManager", 0)
            val vaultDir = File(stationManagerDir, "vault_${vault.id}")
            // Called on every lookup so the vault directory exists before any file in it is
            // created or read.
            vaultDir.mkdirs()
            // For cacheName "recent" and vault id 7 this gives vault_7/recent_7_fields inside the
            // StationManager directory.
            return File(vaultDir, "${cacheName}_${vault.id}_fields")
        }
    }
}
