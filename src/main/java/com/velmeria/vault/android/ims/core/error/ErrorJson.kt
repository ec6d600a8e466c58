/*
 * Converts VaultErrorType values to and from JSON with kotlinx.serialization; encode and decode
 * each build a fresh Json through createJson, so both use the same discriminator key and subclass
 * registrations and no state is kept between calls.
 */
package com.velmeria.vault.android.ims.core.error

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

object ErrorJson {
    private val json = SerializersModule {
        // Only subclasses registered in this block can be encoded or decoded through the base type
        // VaultErrorType.
        polymorphic(VaultErrorType::class) {
            subclass(AuthError::class, AuthError.serializer())
            subclass(
                VaultServerError::class,
                VaultServerError.serializer()
            )
            subclass(
                VaultExceptionError::class,
                VaultExceptionError.serializer()
            )
            subclass(
                NetworkError::class,
                NetworkError.serializer()
            )
            subclass(APIError::class, APIError.serializer())
            subclass(VaultCacheError::class, VaultCacheError.serializer())
            subclass(
                VaultUndefinedError::class,
                VaultUndefinedError.serializer()
            )
        }
    }

    private fun createJson(): Json {
        return Json {
            // Encoded output holds this key with the subclass's serial name, for example
            // "VaultErrorType":"VaultCacheError", and decode reads it to choose the subclass.
            classDiscriminator = "VaultErrorType"
            serializersModule = json
        }
    }

    fun encode(type: VaultErrorType): String = createJson().encodeToString(type)
    fun decode(json: String): VaultErrorType = createJson().decodeFromString(json)
}
