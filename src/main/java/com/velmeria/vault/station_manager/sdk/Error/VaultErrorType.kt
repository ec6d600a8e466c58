/*
 * Sealed base for the error kinds, serialized with its code under the key "id"; subclasses tag
 * themselves with @SerialName, and equality and hashing use that tag plus the code.
 */
package com.velmeria.vault.station_manager.sdk.Error

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class VaultErrorType(
    @SerialName("id") val errorCode: Int = 0
) {
    // Taken from the concrete subclass's @SerialName annotation
    private val serialName: String? = (this::class.annotations.firstOrNull { it is SerialName } as SerialName?)?.value


    override fun equals(other: Any?): Boolean {

        if (this === other) return true
        if ( other == null ) return false
        if (other !is VaultErrorType) return false

        // The subclasses share the default code 106000, so the tag alone keeps APIError() unequal
        // to AuthError().
        if ( serialName != other.serialName ) return false
        if (errorCode != other.errorCode) { return false }

        return true


    }
    override fun hashCode(): Int {

        return (serialName?.hashCode() ?: 0) + errorCode.hashCode()
    }
    public override fun toString(): String {
        return "VaultErrorType ${serialName} ${errorCode}"
    }
}
