package com.velmeria.vault.station_manager.errors

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Parent class for Station Manager App Error codes
 */
@Serializable
sealed class StationManagerErrorType(val id: Int = 0) {
    // Serial name of the concrete error type, read from its @SerialName annotation
    @Transient
    private val typeName = (this::class.annotations.firstOrNull { it is SerialName } as SerialName?)?.value

    /**
     * Equality compares serial name and id, not class, so CacheError() and
     * StationDeviceErrorCode() differ despite sharing 203020.
     */
    override fun equals(other: Any?) = when {
        this === other -> true
        other == null -> false
        other !is StationManagerErrorType -> false
        else -> typeName == other.typeName && id == other.id
    }

    /**
     * Matches equals; a missing serial name contributes 0.
     */
    override fun hashCode() = (typeName?.hashCode() ?: 0) + id.hashCode()

    override fun toString() = "StationManagerErrorType $typeName $id"
}
