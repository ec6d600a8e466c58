/*
 * Serializable error type tagged "VaultUndefinedError", index defaulting to 106000.
 */
package com.velmeria.vault.station_manager.sdk.Error

@kotlinx.serialization.Serializable
@kotlinx.serialization.SerialName("VaultUndefinedError")
class VaultUndefinedError(index: Int = 106000) : VaultErrorType(index) {
}
