package com.velmeria.vault.station_manager.objects

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One category record of a station document (station_document_categorizations__vr row).
 */
@Serializable
data class RecordBasedCategory(
    @SerialName("public_key__v") val publicKey: String,
    @SerialName("label__v") val label: String
)
