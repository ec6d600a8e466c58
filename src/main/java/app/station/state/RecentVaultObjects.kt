/*
 * Tracks recent vault documents in a mutable string map; clearing may skip notifying.
 */
package app.station.state

import app.cache2.VaultDocument

interface RecentVaultObjects {
    val recentObjects: MutableMap<String, String>
    fun addRecentObject(vaultObject: VaultDocument)
    fun clearRecentObjects(skipNotify: Boolean)
    fun removeRecentObjects(vaultObjects: Set<VaultDocument>)
}
