/*
 * Serializable VaultErrorType variant named "VaultExceptionError"; like its siblings, its code
 * defaults to 106000.
 */
package com.velmeria.vault.station_manager.sdk.Error

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("VaultExceptionError")
class VaultExceptionError (index: Int = 106000) : VaultErrorType(index)
