/*
 * Serializable record pairing an object's name, read from the name__v key, with its CRUD
 * permissions.
 */
package com.velmeria.vault.station_manager.helpers

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ObjectPermissions(
    @SerialName("name__v")
    val name: String,
    @SerialName("permissions")
    val permissions: CRUDPermissions
)
