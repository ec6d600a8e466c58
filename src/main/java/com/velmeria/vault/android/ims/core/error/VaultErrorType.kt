package com.velmeria.vault.android.ims.core.error

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A VaultErrorType is a sealed class that carries an error id. It is up to implementations
 * to define how this field is used. This class shall be used to propagate errors across layers
 * in a manner where generic error information can be transferred.
 */
@Serializable
sealed class VaultErrorType(
    /**
     * Represents an appropriate error code that can be used to represent the type of error that is
     * being represented in an implementation of this class
     */
    val id: Int = 0
) {

    /**
     * Equal when the serial name and id match, so two separate instances of one subclass with the
     * same id are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null) return false
        return if (other is VaultErrorType) {
            // A subclass without @SerialName has a null serialName and matches any other such
            // subclass with the same id.
            this.serialName == other.serialName && this.id == other.id
        } else {
            false
        }
    }

    // Serial name of the concrete subclass, taken from its @SerialName annotation
    @Transient
    val serialName = (this::class.annotations.firstOrNull { it is SerialName } as SerialName?)?.value

    /**
     * Uses the same two fields as equals, which keeps equal errors hashing alike; a null
     * serialName hashes to 0.
     */
    override fun hashCode(): Int {
        return serialName.hashCode() + id.hashCode()
    }

    override fun toString(): String {
        return "VaultErrorType $serialName $id"
    }

}
