/*
 * Exposes the source and target document ids and versions and the relationship type of a row as
 * typed properties, each looked up in colValues again on every read.
 */
package relations

import com.velmeria.vault.android.ims.core.model.Vault

/**
 * One row of the related-documents table, read by column name.
 */
class RelatedDocumentRecord(val colValues: Map<String, Any?>, val vault: Vault) {
    val sourceDocumentId: Int? get() = intValue("SourceDocumentId")
    val sourceMajorVersion: Int? get() = intValue("SourceMajorVersion")
    val sourceMinorVersion: Int? get() = intValue("SourceMinorVersion")
    val targetDocumentId: Int? get() = intValue("TargetDocumentId")
    val targetMajorVersion: Int? get() = intValue("TargetMajorVersion")
    val targetMinorVersion: Int? get() = intValue("TargetMinorVersion")
    val relationshipType: String? get() = colValues["RelationshipType"] as? String

    /**
     * Accepts any Number type, narrowed by toInt; a missing column or a non-numeric value gives
     * null.
     */
    private fun intValue(column: String): Int? = (colValues[column] as? Number)?.toInt()
}
