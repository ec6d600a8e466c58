/*
 * The code is @Transient, so it is not written to JSON, and decoding passes the default to the
 * base type.
 */
package com.velmeria.vault.station_manager.errors

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
@SerialName("VaultPickerError")
class VaultPickerError(@Transient private val errorCode: Int = 203020) : StationManagerErrorType(errorCode)
