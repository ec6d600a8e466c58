/*
 * Base key naming a rendition by document key, optional timestamp and rendition type.
 */
package app.station.state

import app.cache.DocumentKey

abstract class RenditionKey(
    val docKey: DocumentKey,
    val timestamp: Long?,
    private val renditionType: String
) {
}
