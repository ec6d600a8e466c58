/*
 * Serializable VaultErrorType variant named "AuthError"; its code defaults to 106000 when omitted.
 */
package com.velmeria.vault.station_manager.sdk.Error

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("AuthError")
class AuthError (index: Int = 106000) : VaultErrorType(index)
