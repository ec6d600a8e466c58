/*
 * Extends RenditionKey with a fixed type string and mutable, nullable page, zoom and edge values
 * for one document.
 */
package app.station.state

import app.cache.DocumentKey

internal class ViewableRenditionState(
    docKey: DocumentKey, timestamp: Long?, var page: Int?, var zoom: Float?, var left:Float?, var top:Float?, var right:Float?, var bottom: Float?

) : RenditionKey(docKey, timestamp, "viewable_rendition__v") {

    override fun toString(): String {
        return "k:$docKey p:$page z:$zoom left:$left top:$top, right: $right, bottom: $bottom"
    }
}
