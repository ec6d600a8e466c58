package app.cache2

import android.content.Context
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.errors.CacheError
import error.display.StationManagerError
import org.json.JSONArray
import org.json.JSONObject
import app.station.state.CategoryLabelAndPublicKey
import app.cache.CacheFieldDefinitions
import app.cache.DateTimeUtils
import app.cache.SupportingDocumentRelationship
import app.cache.VaultCacheImpl
import app.cache.optValue
import galnotro.GalnoTro

/**
 * Wraps the JSON of a cached Vault document so fields can be read
 * without parsing JSON directly.
 *
 * MD5 checksum, Size and Rendition Type can be stored through the setter functions.
 *
 * @param jsonObject The underlying JSON object
 */
public open class VaultDocument(jsonObject: JSONObject)
{
    /**
     * Holds the same JSONObject that was passed in, not a copy. The setters write into it, so
     * anyone else holding that object sees the changes.
     */
    public val json: JSONObject = jsonObject

    private fun findFirstStringEntry(jsonObject: JSONObject?): CategoryLabelAndPublicKey?
    {
        jsonObject?.let {

            // "First" means first in keys() iteration order. Non-string values are skipped, and an
            // object with no string values, or a null object, yields null.
            val iterator: Iterator<String> = jsonObject.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                val value = jsonObject.get(key)
                if (value is String) {
                    // The value is passed first and the key second.
                    return CategoryLabelAndPublicKey(value, key)
                }
            }
        }
        return null
    }

    /**
     * Creates an instance from a JSON string
     *
     * @param jsonString
     */
    public constructor(jsonString: String) : this(JSONObject(jsonString))

    /**
     * Name of the vault object instance, or null if missing or not a string
     */
    public val name: String?
        get()
        {
            return this.json.optValue(CacheFieldDefinitions.nameField.internalJSONFieldName) as? String
        }

    /**
     * Retrieves version label of the document. The format is "major.minor"
     *
     * @return version label
     */
    public val versionLabel: String
        get()
        {
            // Kotlin string templates print a missing version as "null", so major 2 with no minor
            // gives "2.null".
            return "$majorVersion.$minorVersion"
        }

    /**
     * File name of the document, or null if missing or not a string
     */
    public val fileName: String?
        get() = this.json.optValue(CacheFieldDefinitions.createTextField("filename__v").internalJSONFieldName) as? String

    /**
     * Sets MD5 checksum value for this Vault document
     *
     * @param md5Checksum the MD5 checksum value
     */
    public fun setMd5Checksum(md5Checksum: String?)
    {
        // org.json removes the key when put is given null, so passing null clears the field and
        // md5Checksum then reads null.
        this.json.put("md5checksum__sys", md5Checksum)
    }

    /**
     * Sets Size value for this Vault document
     *
     * @param size the Size value
     */
    public fun setSize(size: Long?)
    {
        // After a JSON text round-trip this may come back as an Int, which is why the size getter
        // accepts Int, Long and Short.
        this.json.put("size__sys", size)
    }

    /**
     * Sets Rendition Type value for this Vault document
     *
     * @param renditionType the Rendition Type value
     */
    public fun setRenditionType(renditionType: String?)
    {
        this.json.put("rendition_type__sys", renditionType)
    }

    /**
     * The first string entry of each object in the resources array,
     * or null if the array is missing
     */
    public val entries: List<CategoryLabelAndPublicKey>?
        get()
        {
            // A missing or non-array value gives null. An array whose objects have no string
            // values gives an empty list.
            val jsonArray = this.json.optValue(CacheFieldDefinitions.categoryField.fieldName) as? JSONArray
                ?: return null

            val entries = mutableListOf<CategoryLabelAndPublicKey>()
            for (i in 0..<jsonArray.length())
            {
                // Elements that are not objects produce no entry, so the result can be shorter
                // than the array.
                val jsonObject: JSONObject? = jsonArray.get(i) as? JSONObject
                findFirstStringEntry(jsonObject)?.let {
                    entries.add(it)
                }
            }
            return entries
        }

    /**
     * Labels of the entries, or null if the entries are missing
     */
    public val entryNames: List<String>?
        get()
        {
            val metaSectionHeaderEntries = this.entries
            return metaSectionHeaderEntries?.map { it.label }
        }

    /**
     * File name passed through DateTimeUtils for display
     */
    public val normalizedFileName: String?
        get()
        {
            val fileName = this.fileName
            val normalizedFileName = fileName?.let { DateTimeUtils.formatIsoInstant(it) }
            return normalizedFileName
        }

    /**
     * Document ID as string
     */
    public val documentId: String
        get()
        {
            // Declared non-null because toString() on a null result yields the text "null".
            // documentIdOrNull tells a missing id.
            return this.json.optValue(CacheFieldDefinitions.idField.internalJSONFieldName).toString()
        }

    /**
     * Document ID as string, or null when the JSON holds none
     */
    public val documentIdOrNull: String?
        get() = this.json.optValue(CacheFieldDefinitions.idField.internalJSONFieldName)?.toString()

    /**
     * Version ID as string
     */
    public val versionId: String
        get()
        {
            return this.json.optValue(CacheFieldDefinitions.createTextField("version_id").internalJSONFieldName).toString()
        }

    /**
     * Relationships read from the "data" array of "relationship_metadata"
     */
    public val relationships: List<SupportingDocumentRelationship>?
        get()
        {
            val relationshipMetaData = json.optJSONObject("relationship_metadata") ?: return null
            val data = relationshipMetaData.optJSONArray("data") ?: return null
            val relationships = mutableListOf<SupportingDocumentRelationship>()
            for (i in 0 until data.length()) {
                // Elements that are not objects are skipped. org.json opt() returns null
                // when a key is absent. A value that is present but not an Int (a Long or a
                // String, say) becomes null.
                val relationshipJson = data.optJSONObject(i) ?: continue
                val relationship = SupportingDocumentRelationship(
                    sourceDocumentId = relationshipJson.opt("source_doc_id__v") as? Int,
                    sourceMajorVersion = relationshipJson.opt("source_major_version__v") as? Int,
                    sourceMinorVersion = relationshipJson.opt("source_minor_version__v") as? Int,
                    targetDocumentId = relationshipJson.opt("target_doc_id__v") as? Int,
                    targetMajorVersion = relationshipJson.opt("target_major_version__v") as? Int,
                    targetMinorVersion = relationshipJson.opt("target_minor_version__v") as? Int
                )
                relationships.add(relationship)
            }
            return relationships
        }

    /**
     * Retrieves the absolute file path of the vault document.
     *
     * @return The absolute file path of the vault document.
     */
    public suspend fun getLocalFilePath(vault: Vault, context: Context): String?
    {
        val cache = VaultCacheImpl.create(vault, context)
        val documentId: String? = this.documentIdOrNull

        if (documentId == null)
        {
            GalnoTro.logDebug("VaultObject::getVaultDocumentAbsoluteFilePath() returns null")
            return null
        }

        val cacheResult = cache.queryByStationDocumentId(documentId)
        val cacheEntries = cacheResult.entries
        // Only the first cache entry for this document ID is used; any others are ignored.
        val filePath = cacheEntries?.firstOrNull()?.getFileName()

        return filePath
    }

    /**
     * use this method in case of need to get property by string
     * instead of calling concrete property method directly
     * but make sure you are referencing expected property name
     */
    public fun getProperty(name: String): Any?
    {
        // The name is mapped through nameLookup, so it must match a name that
        // CacheFieldDefinitions knows.
        return this.json.optValue(CacheFieldDefinitions.createTextField(name).internalJSONFieldName)
    }

    /**
     * Media title, or null if missing or not a string
     */
    public val title: String?
        get()
        {
            return this.json.optValue(CacheFieldDefinitions.createTextField("title__v").internalJSONFieldName) as? String
        }

    /**
     * Document number, or null if missing or not a string
     */
    public val documentNumber: String?
        get() = this.json.optValue(CacheFieldDefinitions.documentNumberField.internalJSONFieldName) as? String

    /**
     * Lifecycle, or null if missing or not a string
     */
    public val lifecycle: String?
        get() = this.json.optValue(CacheFieldDefinitions.lifecycleField.internalJSONFieldName) as? String

    /**
     * Classification, or null if missing or not a string
     */
    public val classification: String?
        get() = this.json.optValue(CacheFieldDefinitions.classificationField.internalJSONFieldName) as? String

    /**
     * Media type, or null if missing or not a string
     */
    public val documentType: String?
        get()
        {
            return this.json.optValue(CacheFieldDefinitions.typeField.internalJSONFieldName) as? String
        }

    /**
     * Media sub type, or null if missing or not a string
     */
    public val subtype: String?
        get()
        {
            return this.json.optValue(CacheFieldDefinitions.subtypeField.internalJSONFieldName) as? String
        }

    /**
     * The vault's document id (document__vr.id), or null if missing or not an integer
     */
    public val vaultDocumentId: Int?
        get()
        {
            // Only an Int passes the cast; a Long or a numeric string gives null.
            return this.json.optValue(CacheFieldDefinitions.vaultDocumentIdField.internalJSONFieldName) as? Int
        }

    /**
     * Status as string, or null if missing or not a string
     */
    public val status: String?
        get()
        {
            return this.json.optValue(CacheFieldDefinitions.createTextField("status__v").internalJSONFieldName) as? String
        }

    /**
     * Major version, or null if missing or not an integer
     */
    public val majorVersion: Int?
        get()
        {
            return this.json.optValue(CacheFieldDefinitions.majorVersionNumberField.internalJSONFieldName) as? Int
        }

    /**
     * Minor version, or null if missing or not an integer
     */
    public val minorVersion: Int?
        get()
        {
            return this.json.optValue(CacheFieldDefinitions.minorVersionNumberField.internalJSONFieldName) as? Int
        }

    /**
     * Created date as string
     */
    public val createdDate: String
        get()
        {
            return this.json.optValue(CacheFieldDefinitions.createTextField("document_creation_date__v").internalJSONFieldName).toString()
        }

    /**
     * Modified date as string
     */
    public val modifiedDate: String
        get()
        {
            return this.json.optValue(CacheFieldDefinitions.modifiedDateField.internalJSONFieldName).toString()
        }

    /**
     * Get the value of property "md5checksum__sys"
     */
    public val md5Checksum: String?
        get()
        {
            return this.json.optValue("md5checksum__sys") as? String
        }

    /**
     * Get the value of property "size__sys"
     */
    public val size: Long?
        get()
        {
            val size = this.json.optValue("size__sys")
            // Numbers parsed from JSON text come back as Int when they fit and Long otherwise. For
            // example, 1024 is read as an Int and returned as 1024L. A Double or a String gives
            // null.
            val longSize = when (size) {
                is Int -> size.toLong()   // Convert Int to Long
                is Long -> size
                is Short -> size.toLong()
                else -> null
            }
            return longSize
        }

    /**
     * Get the value of property "rendition_type__sys"
     */
    public val renditionType: String?
        get()
        {
            return this.json.optValue("rendition_type__sys") as? String
        }

    /**
     * Source media information, or null if missing or not a string
     */
    public val sourceName: String?
        get() {
            return this.json.optValue(CacheFieldDefinitions.createTextField("source_name").internalJSONFieldName) as? String
        }

    /**
     * Language of the media document, or null if missing or not a string
     */
    public val language: String?
        get() {
            return this.json.optValue(CacheFieldDefinitions.createTextField("language__v").internalJSONFieldName) as? String
        }

    public val author: String?
        get() {
            return this.json.optValue(CacheFieldDefinitions.createTextField("author__v").internalJSONFieldName) as? String
        }

    /**
     * Open InputStream for reading the file
     * You Have TO Close stream on your own, that method does not try to do that
     *
     * @return `InputStream` if document file found otherwise error will be provided that can be used to determine what error happened
     */
    public suspend fun openInputStream(vault: Vault, context: Context): FileInputStreamResult
    {
        val cache = VaultCacheImpl.create(vault, context)
        val documentId: String? = this.documentIdOrNull
        if (documentId == null)
        {
            return FileInputStreamResult(
                inputStream = null,
                error = StationManagerError(CacheError(200007), "com.example.cache"),
            )
        }

        val cacheResult = cache.queryByStationDocumentId(documentId)
        val cacheEntries = cacheResult.entries
        // The stream is null when there is no cache entry. If it is non-null, the caller must
        // close it. The cache's error is passed through either way.
        val inputStream = cacheEntries?.firstOrNull()?.openStream()

        return FileInputStreamResult(
            inputStream = inputStream,
            error = cacheResult.error
        )
    }
}
