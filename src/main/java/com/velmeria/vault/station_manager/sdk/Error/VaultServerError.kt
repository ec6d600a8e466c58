/*
 * Serializable error type tagged "VaultServerError", index defaulting to 106000.
 */
package com.velmeria.vault.station_manager.sdk.Error

@kotlinx.serialization.Serializable
@kotlinx.serialization.SerialName("VaultServerError")
class VaultServerError(index: Int = 106000) : VaultErrorType(index) {
}
