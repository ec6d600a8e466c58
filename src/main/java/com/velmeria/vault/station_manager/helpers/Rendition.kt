/*
 * Serializable rendition record read from keys ending in __sys: a required type, a nullable size,
 * and a checksum that defaults to null when the key is missing.
 */
package com.velmeria.vault.station_manager.helpers

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Rendition(
    @SerialName("rendition_type__sys")
    val renditionType: String,
    @SerialName("size__sys")
    val renditionSize: Long?,
    @SerialName("md5checksum__sys")
    val renditionMd5Checksum: String? = null
)
