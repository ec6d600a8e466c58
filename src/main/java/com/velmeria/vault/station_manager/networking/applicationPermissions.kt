/*
 * Holds one entry of the permissions list: the application name from name__v and its nested flag
 * object.
 */
package com.velmeria.vault.station_manager.networking

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class applicationPermissions(
        @SerialName("name__v") val name: String,
        @Serializable(with = PermissionsResultSerializer::class) val permissions: PermissionsResult) {
}
