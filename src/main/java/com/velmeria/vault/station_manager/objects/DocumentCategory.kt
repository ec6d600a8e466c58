package com.velmeria.vault.station_manager.objects

import kotlinx.serialization.Serializable

/**
 * A document category with its number of assigned documents; "all" and "none" are the
 * placeholders that StationDocumentCategories adds, "none" being the unassigned one.
 */
@Serializable
data class DocumentCategory(
    val label: String,
    val publicKey: String,
    val numAssignedDocuments: Int,
    val isUnassignedCategory: Boolean = false
)
