package com.velmeria.vault.station_manager.objects

import e4.a_2
import k3.SyncItem
import java.util.Comparator

class SyncItemComparator : Comparator<SyncItem> {
    override fun compare(first: SyncItem, second: SyncItem): Int {
        // Items are ordered solely by their sortKey values.
        return a_2.e(first.sortKey(), second.sortKey())
    }
}
