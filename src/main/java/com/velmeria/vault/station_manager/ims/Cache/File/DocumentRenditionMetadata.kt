/*
 * Builds, once at construction, a rendition path for one document version plus the column values
 * describing it, which getPath and getValues then return unchanged.
 */
package com.velmeria.vault.station_manager.ims.Cache.File

import app.cache2.VaultDocument

data class DocumentRenditionMetadata(
    private val stationDocumentId: String,
    val vaultObject: VaultDocument,
    val renditionType: String
) : DocumentMetadata() {

    /**
     * Assigned only in init and never reassigned, so each getter call returns the same object.
     */
    private val path: String
    private val values: Map<String, Any?>

    init {
        // vaultDocumentId fills the document segment here and DocumentID below. A null version prints
        // as "null" in the path but becomes -1 in the values.
        path =
            "objects/documents/" + vaultObject.vaultDocumentId + "/versions/" + vaultObject.majorVersion + "/" + vaultObject.minorVersion  + "/renditions/" + renditionType

        // Example: vaultDocumentId 12, major 1, minor 0, renditionType "pdf" gives path
        // "objects/documents/12/versions/1/0/renditions/pdf".
        values = mapOf(
            "StationDocumentID" to stationDocumentId,
            "VaultDocumentVersionModifiedByDate" to vaultObject.getProperty("version_modified_date__v").toString(),
            "StationDocumentVersionModifiedByDate" to vaultObject.modifiedDate,
            "MajorVersion" to (vaultObject.majorVersion ?: -1),
            "MinorVersion" to (vaultObject.minorVersion ?: -1),
            "DocumentID" to (vaultObject.vaultDocumentId ?: -1),
            "RenditionType" to renditionType)
    }

    override fun getValues(): Map<String, Any?> {
        return this.values
    }

    override fun getPath(): String {
        return this.path
    }
}
