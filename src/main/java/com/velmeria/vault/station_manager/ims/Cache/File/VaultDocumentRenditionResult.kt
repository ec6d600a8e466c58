/*
 * Pairs an optional array of station document file entries with an optional error.
 */
package com.velmeria.vault.station_manager.ims.Cache.File

import app.response.VaultError

data class VaultDocumentRenditionResult(
    val result: Array<StationDocumentFileEntry>?,
    val error: VaultError?
)
