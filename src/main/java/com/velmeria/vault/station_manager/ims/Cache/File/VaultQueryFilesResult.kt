/*
 * Pairs an optional array of file entries with an optional error.
 */
package com.velmeria.vault.station_manager.ims.Cache.File

import app.response.VaultError

data class VaultQueryFilesResult(
    val result: Array<FileEntry>?,
    val error: VaultError?
)
