package com.velmeria.vault.station_manager.ims.Cache.File

import app.response.VaultError

/**
 * The fetched or cached file's entry, or the error that kept the file from being fetched.
 */
data class VaultCacheFileResult(
    val fileEntry: FileEntry?,
    val error: VaultError?
)
