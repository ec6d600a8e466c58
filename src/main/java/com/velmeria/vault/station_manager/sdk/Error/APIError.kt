/*
 * Serializable VaultErrorType variant named "APIError"; its code defaults to 106000 when omitted.
 */
package com.velmeria.vault.station_manager.sdk.Error

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("APIError")
class APIError(index: Int = 106000) : VaultErrorType(index) {

}
