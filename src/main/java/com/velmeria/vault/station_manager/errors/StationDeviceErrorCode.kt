package com.velmeria.vault.station_manager.errors

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Class that represents Error that occur in StationDevice class
 */
@Serializable
@SerialName("StationDeviceErrorCode")
class StationDeviceErrorCode(@Transient private val code: Int = 203020) : StationManagerErrorType(code)
