/*
 * Describes a supporting document: ID, name, version, source, cache state, vault object.
 */
package app.cache

import app.cache2.VaultDocument

data class SupportingDocument(val docId: Int, val name: String?, val majorVersion: Int?, val minorVersion: Int?, val sourceDocId: Int, val fileIsCached: Boolean, val vaultObject: VaultDocument)
