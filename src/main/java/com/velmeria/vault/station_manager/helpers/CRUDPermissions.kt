/*
 * Serializable create, read, edit and delete flags; edit and delete are private.
 */
package com.velmeria.vault.station_manager.helpers

import kotlinx.serialization.Serializable

@Serializable
data class CRUDPermissions(
    val create: Boolean,
    val read: Boolean,
    private val edit: Boolean,
    private val delete: Boolean
)
