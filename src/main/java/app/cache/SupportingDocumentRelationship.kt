/*
 * Links source and target document versions; each ID and version may be null.
 */
package app.cache

data class SupportingDocumentRelationship(val sourceDocumentId: Int?, val sourceMajorVersion: Int?, val sourceMinorVersion: Int?, val targetDocumentId: Int?, val targetMajorVersion: Int?, val targetMinorVersion: Int?)
