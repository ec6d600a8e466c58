package com.velmeria.vault.station_manager.helpers

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A data class representing a document and its renditions.
 * @property id The ID of the document.
 * @property majorVersion The major version number of the document.
 * @property minorVersion The minor version number of the document.
 * @property renditions A list of renditions for the document.
 */
@Serializable
data class DocumentRenditions(
    private val id: Int,
    @SerialName("major_version_number__v") private val majorVersion: Int,
    @SerialName("minor_version_number__v") private val minorVersion: Int,
    @SerialName("renditions__sysr")
    @Serializable(with = RenditionListSerializer::class)
    private val renditions: List<Rendition>
)
