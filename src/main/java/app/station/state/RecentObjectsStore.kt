/*
 * Tracks recently viewed documents as a map from document id to a millisecond timestamp string.
 * The map is loaded from the key-value store when an instance is built, and ids under an older
 * string-list key are migrated into it. Each change writes the whole map back under one key and
 * publishes true, unless a clear sets skipNotify.
 */
package app.station.state

import app.storage.KeyValueStore
import app.cache2.VaultDocument

class RecentObjectsStore(private val sharedPref: KeyValueStore) : RecentVaultObjects {

    private var eventPublisher = EventPublisher()

    private val mapKey = "RecentObjectsMapKey"

    /**
     * This is initialized by calling loadRecent, which reads mapKey, so mapKey must stay declared
     * above this property.
     */
    override var recentObjects : MutableMap<String, String> = loadRecent()
        private set



    private fun recordRecent(vaultObject: VaultDocument) {
        vaultObject.documentIdOrNull?.also {
            recentObjects.put(it,  System.currentTimeMillis().toString())
            sharedPref.putMap(mapKey, recentObjects)
        }
    }

    private fun loadRecent(): MutableMap<String, String> {

        val storedMap  = sharedPref.getMap(mapKey).toMutableMap()

        // migrate ids stored under the legacy string-set key
        if (storedMap.isEmpty()){
            // The legacy key is removed right after it is read, so migration runs only once; its
            // ids get "0" because no view time was stored.
            val hashSet = sharedPref.getStringList("RecentObjectsStringKey")
            sharedPref.remove("RecentObjectsStringKey")
            hashSet.forEach { storedMap[it] = "0" }

            if(storedMap.isNotEmpty()){
                sharedPref.putMap(mapKey, storedMap)
            }
        }

        return storedMap
    }

    /**
     * Adds the supplied vault object to the recently viewed documents
     */
    override fun addRecentObject(vaultObject: VaultDocument) {
        recordRecent(vaultObject)
        // This publishes even when the document had no id and nothing was recorded.
        eventPublisher.publish(true)
    }

    /**
     * Removes all recents from the recently viewed documents
     */
    override fun clearRecentObjects(skipNotify : Boolean) {
        recentObjects.clear()
        if (!skipNotify) {
            eventPublisher.publish(true)
        }
        sharedPref.putMap(mapKey, recentObjects)
    }

    /**
     * Removes the supplied vault objects from the recently viewed documents
     */
    override fun removeRecentObjects(vaultObjects: Set<VaultDocument>) {
        // The map is saved after each removed id; an empty set writes nothing but still publishes.
        vaultObjects.mapNotNull { x -> x.documentId }.forEach { s -> recentObjects.remove(s); sharedPref.putMap(mapKey, recentObjects) }
        eventPublisher.publish(true)
    }
}
