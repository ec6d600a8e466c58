/*
 * File entry whose only bind argument is its StationDocumentID column, which must be present and a
 * String or the cast throws.
 */
package com.velmeria.vault.station_manager.ims.Cache.File

import com.velmeria.vault.android.ims.core.model.Vault

class StationDocumentFileEntry(colValues: Map<String, Any?>, vault: Vault) :
    FileEntry(colValues, vault) {

    override fun getBindArgs(): Array<Any> {
        return arrayOf(getStationDocumentId())
    }

    fun getStationDocumentId(): String {
        return this.colValues["StationDocumentID"] as String
    }
}
