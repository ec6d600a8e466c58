/*
 * Carries the outcome of a cache operation, where a null error means success.
 */
package com.velmeria.vault.station_manager.ims.Cache

import app.response.VaultError

data class CacheOperationResult(
    val error: VaultError?
)
