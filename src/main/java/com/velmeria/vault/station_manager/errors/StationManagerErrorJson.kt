/*
 * Converts StationManagerErrorType values to and from JSON text. The module registers four
 * subclasses under that polymorphic base, and each decode or encode call builds a Json from it
 * that names the concrete subclass in a "StationManagerErrorType" property.
 */
package com.velmeria.vault.station_manager.errors

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

/**
 * JSON configuration for polymorphic StationManagerErrorType serialization.
 */
object StationManagerErrorJson {
    @JvmStatic
    val json: SerializersModule = SerializersModule {
        polymorphic(StationManagerErrorType::class) {
            subclass(CacheError::class, CacheError.serializer())
            subclass(VaultPickerError::class, VaultPickerError.serializer())
            subclass(StationDeviceErrorCode::class, StationDeviceErrorCode.serializer())
            subclass(VaultStationManagerError::class, VaultStationManagerError.serializer())
        }
    }

    private fun createJson(): Json = Json {
        // Decoding text whose discriminator matches none of the four registered subclasses throws.
        classDiscriminator = "StationManagerErrorType"
        serializersModule = StationManagerErrorJson.json
    }

    fun decode(json: String): StationManagerErrorType =
        createJson().decodeFromString<StationManagerErrorType>(json)

    fun encode(type: StationManagerErrorType): String =
        createJson().encodeToString<StationManagerErrorType>(type)
}
