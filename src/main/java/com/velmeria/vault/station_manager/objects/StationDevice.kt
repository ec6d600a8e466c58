/*
 * Holds one station device record that kotlinx.serialization can encode and decode; state is a
 * free-form string.
 */
package com.velmeria.vault.station_manager.objects

import kotlinx.serialization.Serializable

@Serializable
data class StationDevice (
    val id: String,
    val name: String,
    val station: Station,
    val deviceId: String,
    val loginUserId : Int,
    val state: String
)
