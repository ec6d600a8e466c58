/*
 * Decodes one station row from the vault's JSON, mapping its "__v" keys onto plain fields;
 * toStation copies it into the app's Station.
 */
package com.velmeria.vault.station_manager.objects

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One station__v row as the vault's query returns it.
 */
@Serializable
data class JsonStation(
    @SerialName("name__v") val name: String,
    @SerialName("description__v") val description: String,
    @SerialName("id") val id: String,
    @SerialName("station_configuration__v") val configName: String? = null
) {
    /**
     * configName stays null when the row carried no configuration.
     */
    fun toStation(): Station = Station(name, description, id, configName)
}
