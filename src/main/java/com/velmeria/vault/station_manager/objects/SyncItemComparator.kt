package com.velmeria.vault.station_manager.objects

import app.cache2.VaultDocument
import java.util.Comparator

class SyncItemComparator : Comparator<VaultDocument> {
    override fun compare(first: VaultDocument, second: VaultDocument): Int {
        // Items are ordered solely by their created dates.
        return compareValues(first.createdDate, second.createdDate)
    }
}
