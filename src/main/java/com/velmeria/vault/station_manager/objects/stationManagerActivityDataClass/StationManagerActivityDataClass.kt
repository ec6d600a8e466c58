/*
 * Declares a kotlinx-serializable record pairing a timestamp with a document number, major and
 * minor versions, and three station string identifiers.
 */
package com.velmeria.vault.station_manager.objects.stationManagerActivityDataClass

import app.sync.DateSerializer
import java.util.Date
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization has no built-in serializer for java.util.Date, so timeViewed names
 * DateSerializer.
 */
@Serializable
data class StationManagerActivityDataClass(
    @Serializable(with = DateSerializer::class)
    val timeViewed: Date,
    val documentID: Int,
    val majorVersion: Int,
    val minorVersion: Int,
    val stationDocumentID: String,
    val stationDeviceID: String,
    val stationID: String
)
