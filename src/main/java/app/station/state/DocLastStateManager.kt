/*
 * Keeps last rendition states, put by RenditionKey and read by DocumentKey.
 */
package app.station.state

import app.cache.DocumentKey

interface DocLastStateManager {
    fun remove(docKey: DocumentKey)
    fun get(docKey: DocumentKey): RenditionKey?
    fun put(lastState: RenditionKey)
    fun clear()
}
