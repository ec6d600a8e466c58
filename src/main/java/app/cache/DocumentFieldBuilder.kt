package app.cache

import android.content.Context
import app.cache2.VaultDocument
import app.support2.VaultSessionFactory
import com.velmeria.vault.station_manager.DocViewerApp
import com.velmeria.vault.station_manager.R
import com.velmeria.vault.station_manager.objects.AppDependencies
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the metadata field list shown in the document info panel.
 *
 * When vault field configuration is available the list is built from it and,
 * if requested, filtered to the fields used by the document's type/pair/triple.
 * Falls back to a standard set of fields when the config is unavailable.
 */
object DocumentFieldBuilder {

    /**
     * Returns key-value pairs for the document info panel.
     *
     * @param isDocumentViewerSummary when true appends the entry-name summary row.
     * @param includeOptionalGroups   when true only fields used by the document are kept.
     */
    fun buildDocumentFields(
        appComps: AppDependencies,
        context: Context,
        vaultObject: VaultDocument,
        isDocumentViewerSummary: Boolean,
        includeOptionalGroups: Boolean
    ): ArrayList<Pair<String?, String?>> {
        // The result is null when no session can be created or when fetchFields returns null; both
        // cases use the fallback list.
        val fields = loadFieldConfig(appComps, context)

        // No config: use the simple fallback field list
        if (fields == null) {
            return buildFallbackRows(context, vaultObject, isDocumentViewerSummary)
        }

        // Config available: build the filtered field list
        return buildFieldList(
            context,
            vaultObject,
            fields,
            isDocumentViewerSummary,
            includeOptionalGroups
        )
    }

    fun loadFieldConfig(appComps: AppDependencies, context: Context): JSONArray? {
        val httpAdapter = VaultSessionFactory.createSession(appComps, context) ?: return null
        return appComps.documentStore.loadDocumentFields(httpAdapter, null)
    }

    /** Orchestrates default rows + filtered fields into the final field list. */
    private fun buildFieldList(
        context: Context,
        vaultDocument: VaultDocument,
        fields: JSONArray,
        isDocumentViewerSummary: Boolean,
        includeOptionalGroups: Boolean
    ): ArrayList<Pair<String?, String?>> {
        // The five default rows always come first, ahead of every configured field, whatever order
        // the config has.
        val result = buildDefaultRows(context, vaultDocument)
        result.addAll(
            buildFilteredFields(
                context,
                vaultDocument,
                fields,
                isDocumentViewerSummary,
                includeOptionalGroups
            )
        )
        return result
    }

    /**
     * Iterates over all vault field definitions, filters by "used in" associations
     * (type / pair / triple) when [includeOptionalGroups] is true, then optionally
     * appends the summary row.
     */
    private fun buildFilteredFields(
        context: Context,
        vaultDocument: VaultDocument,
        fields: JSONArray,
        isDocumentViewerSummary: Boolean,
        includeOptionalGroups: Boolean
    ): ArrayList<Pair<String?, String?>> {
        val result = ArrayList<Pair<String?, String?>>()
        // The used-in map is built once from the whole array before the loop, so each field's
        // filter check is a map lookup.
        val usedInGroups = buildUsedInMap(fields)

        for (i in 0 until fields.length()) {
            val fieldObject = fields.optObjectAt(i)
            // Rows are built before the used-in filter; fields that fail buildFieldRow are skipped
            // without ever reaching isFieldIncluded.
            val displayPair = buildFieldRow(context, fieldObject, vaultDocument) ?: continue

            // With includeOptionalGroups false, every row that buildFieldRow accepts is kept.
            if (!isFieldIncluded(
                    vaultDocument,
                    fieldObject?.optStringOrNull("name"),
                    usedInGroups,
                    includeOptionalGroups
                )
            ) continue

            result.add(displayPair)
        }

        // Append summary row if requested
        return appendSummaryIfRequested(vaultDocument, isDocumentViewerSummary, result)
    }

    private fun appendSummaryIfRequested(
        vaultDocument: VaultDocument,
        isDocumentViewerSummary: Boolean,
        rows: ArrayList<Pair<String?, String?>>
    ): ArrayList<Pair<String?, String?>> =
        if (isDocumentViewerSummary) appendSummaryRow(rows, vaultDocument) else rows

    /** Adds the sorted, comma-joined entry names as a single row. */
    private fun appendSummaryRow(
        rows: ArrayList<Pair<String?, String?>>,
        vaultDocument: VaultDocument
    ): ArrayList<Pair<String?, String?>> {
        // Names are sorted case-insensitively and joined with ", ". When entryNames is null, the
        // row is still added with a null value. A 1500-character result becomes 1497 + "..." =
        // 1500, and a 1499-character one stays as it is, so the value never exceeds 1500
        // characters.
        val joined = vaultDocument.entryNames
            ?.sortedWith(String.CASE_INSENSITIVE_ORDER)
            ?.joinToString()
        // Long summaries are cut to 1497 characters plus an ellipsis
        val summary = if (joined != null && joined.length >= 1500) joined.take(1497) + "..." else joined
        rows.add(Pair(DocViewerApp.currentActivity!!.getString(R.string.doc_info_categories), summary))
        return rows
    }

    /** Adds a row for every labelled attribute that has a string value on the document. */
    private fun appendExtraFields(
        rows: ArrayList<Pair<String?, String?>>,
        vaultDocument: VaultDocument
    ): ArrayList<Pair<String?, String?>> {
        // Attributes with a null key are skipped, and so are values that are not strings; neither
        // case adds a row.
        for (attribute in CacheFieldDefinitions.getPreviousDocumentNumberPairs()) {
            val key = attribute.first
            if (key != null) {
                val value = vaultDocument.getProperty(key) as? String
                if (value != null) {
                    rows.add(Pair(attribute.second, value))
                }
            }
        }
        return rows
    }

    /** Returns the always-visible default metadata rows. */
    private fun buildDefaultRows(
        context: Context,
        vaultDocument: VaultDocument
    ): ArrayList<Pair<String?, String?>> = arrayListOf(
        Pair(context.getString(R.string.created), vaultDocument.createdDate),
        Pair(context.getString(R.string.curr_version), vaultDocument.versionLabel),
        Pair(context.getString(R.string.modified), vaultDocument.modifiedDate),
        Pair(context.getString(R.string.status), vaultDocument.status),
        Pair(context.getString(R.string.owner), vaultDocument.author)
    )

    /** Returns the fixed field list used when no field configuration is available. */
    private fun buildFallbackRows(
        context: Context,
        vaultDocument: VaultDocument,
        isDocumentViewerSummary: Boolean
    ): ArrayList<Pair<String?, String?>> {
        val rows: ArrayList<Pair<String?, String?>> = arrayListOf(
            Pair(context.getString(R.string.created), vaultDocument.createdDate),
            Pair(context.getString(R.string.curr_version), vaultDocument.versionLabel),
            Pair(context.getString(R.string.modified), vaultDocument.modifiedDate),
            Pair(context.getString(R.string.status), vaultDocument.status),
            Pair(context.getString(R.string.owner), vaultDocument.author),
            Pair(context.getString(R.string.doc_info_title), vaultDocument.title),
            Pair(context.getString(R.string.doc_info_document_number), vaultDocument.documentNumber),
            Pair(context.getString(R.string.doc_info_lifecycle), vaultDocument.lifecycle),
            Pair(context.getString(R.string.doc_info_classification), vaultDocument.classification)
        )
        // In the fallback list the summary row comes before the extra attribute rows, whereas the
        // config path adds the summary last.
        return appendExtraFields(
            if (isDocumentViewerSummary) appendSummaryRow(rows, vaultDocument) else rows,
            vaultDocument
        )
    }

    /** Constructs a display pair for a single vault field definition. */
    private fun buildFieldRow(
        context: Context,
        fieldObject: JSONObject?,
        vaultDocument: VaultDocument
    ): Pair<String?, String?>? {
        // If any of name, label, disabled or isQueryable comes back null, the field is dropped. A
        // missing flag excludes the field rather than counting as false.
        val fieldName = fieldObject?.optStringOrNull("name") ?: return null
        val fieldLabel = fieldObject.optStringOrNull("label") ?: return null
        val disabled = fieldObject.optBooleanOrNull("disabled") ?: return null

        // Skip disabled fields entirely
        if (disabled) return null

        val isQueryable = fieldObject.optBooleanOrNull("isQueryable") ?: return null
        if (!isQueryable) return null

        // A field named "status" is looked up as "document__vr.status".
        val value = CacheFieldDefinitions.getFieldValueAsString(
            context,
            vaultDocument,
            "document__vr.$fieldName"
        )

        return Pair(fieldLabel, value)
    }

    /**
     * Returns true when the field should be shown based on the "used in"
     * filtering rules (type → pair → triple).
     */
    private fun isFieldIncluded(
        vaultDocument: VaultDocument,
        fieldName: String?,
        usedInGroups: HashMap<String, UsedInGroups>,
        includeOptionalGroups: Boolean
    ): Boolean {
        if (!includeOptionalGroups) return true
        return isFieldUsed(vaultDocument, fieldName, usedInGroups)
    }

    /** Converts the raw field config array into a map keyed by field name. */
    private fun buildUsedInMap(fields: JSONArray): HashMap<String, UsedInGroups> {
        val groups = HashMap<String, UsedInGroups>()
        for (i in 0 until fields.length()) {
            val fieldObject = fields.optObjectAt(i) ?: continue
            val fieldName = fieldObject.optStringOrNull("name") ?: continue
            // Fields without a used_in array get no map entry. When filtering is on, every match
            // check then returns false, and the field is hidden.
            val usedInArray = fieldObject.optArray("used_in") ?: continue
            // If two definitions share a name, the later one replaces the earlier.
            groups[fieldName] = UsedInGroups(usedInArray)
        }
        return groups
    }

    // "Used in" filtering helpers

    /** Returns true if the field is used in the document's type, pair, or triple. */
    private fun isFieldUsed(
        vaultDocument: VaultDocument,
        fieldName: String?,
        usedInGroups: HashMap<String, UsedInGroups>
    ): Boolean =
        matchesTypeUsage(vaultDocument, fieldName, usedInGroups) ||
                matchesPairUsage(vaultDocument, fieldName, usedInGroups) ||
                matchesTripleUsage(vaultDocument, fieldName, usedInGroups)

    /** Does any "a:b:c" triple in the usedIn groups match this document? */
    private fun matchesTripleUsage(
        vaultDocument: VaultDocument,
        fieldName: String?,
        usedInGroups: HashMap<String, UsedInGroups>
    ): Boolean {
        // A null field name never matches, and neither does a name with no used-in entry.
        if (fieldName == null) return false
        val usedIn = usedInGroups[fieldName] ?: return false
        return matchesTripleEntries(vaultDocument, usedIn)
    }

    private fun matchesPairUsage(
        vaultDocument: VaultDocument,
        fieldName: String?,
        usedInGroups: HashMap<String, UsedInGroups>
    ): Boolean {
        if (fieldName == null) return false
        val usedIn = usedInGroups[fieldName] ?: return false
        return matchesPairEntries(vaultDocument, usedIn)
    }

    private fun matchesTypeUsage(
        vaultDocument: VaultDocument,
        fieldName: String?,
        usedInGroups: HashMap<String, UsedInGroups>
    ): Boolean {
        // A type match needs a document name. A used-in type list containing "base_document__v"
        // matches every document that has a name.
        val documentName = vaultDocument.name ?: return false
        if (fieldName == null) return false
        val usedIn = usedInGroups[fieldName] ?: return false
        return containsDocumentType(documentName, usedIn)
    }

    /** True when the type list names the document or the base document type. */
    private fun containsDocumentType(documentName: String, usedIn: UsedInGroups): Boolean =
        usedIn.getTypes().contains(documentName) || usedIn.getTypes().contains("base_document__v")

    /** Splits a "a:b:c" string by ":" and returns the segment at [index], or null. */
    private fun splitField(field: String, index: Int): String? {
        // For "a:b:c", index 1 gives "b" and index 3 gives null. Any segments past the third are
        // never read.
        val parts = field.split(":")
        return parts.getOrNull(index)
    }

    // Shared field parsing helpers

    private fun firstSegment(field: String): String? = splitField(field, 0)

    private fun secondSegment(field: String): String? = splitField(field, 1)

    private fun thirdSegment(field: String): String? = splitField(field, 2)

    /** Returns true if any "a:b:c" triple matches the document's name, language and type. */
    private fun matchesTripleEntries(
        vaultDocument: VaultDocument,
        usedIn: UsedInGroups
    ): Boolean {
        // All three segments must equal the document's name, language and type. The comparison is
        // case-sensitive, so "A:b:c" does not match a document named "a".
        for (triple in usedIn.getClassifications()) {
            if (vaultDocument.name == firstSegment(triple) &&
                vaultDocument.language == secondSegment(triple) &&
                vaultDocument.documentType == thirdSegment(triple)
            ) {
                return true
            }
        }
        return false
    }

    /** Returns true if any "a:b" pair matches the document's name and language. */
    private fun matchesPairEntries(
        vaultDocument: VaultDocument,
        usedIn: UsedInGroups
    ): Boolean {
        // Only the first two segments are compared, so a three-part entry in the pairs list still
        // matches on name and language.
        for (pair in usedIn.getSubtypes()) {
            if (vaultDocument.name == firstSegment(pair) &&
                vaultDocument.language == secondSegment(pair)
            ) {
                return true
            }
        }
        return false
    }

}
