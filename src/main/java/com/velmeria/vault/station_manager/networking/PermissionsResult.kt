/*
 * Holds the two permission flags for one application, read from the JSON keys enable and
 * enable_appstore.
 */
package com.velmeria.vault.station_manager.networking

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PermissionsResult(@SerialName("enable") val isEnabled:Boolean, @SerialName("enable_appstore") val isAppStoreEnabled:Boolean) {
}
