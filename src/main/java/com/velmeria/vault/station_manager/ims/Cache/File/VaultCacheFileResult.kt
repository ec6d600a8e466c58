package com.velmeria.vault.station_manager.ims.Cache.File

import app.response.VaultError

/**
 * fileEntry is private, so outside code reads only error.
 */
data class VaultCacheFileResult(
    private val fileEntry: FileEntry?,
    val error: VaultError?
)
