/*
 * Keys a video rendition and adds a playback position. It passes the version id as the base
 * timestamp and fixes the rendition type.
 */
package app.station.state

import app.cache.DocumentKey

class VideoRenditionKey(
    docKey: DocumentKey,
    versionId: Long?,
    val playbackPosition: Long?
) : RenditionKey(docKey, versionId, "video_rendition__v") {
    override fun toString(): String {
        return "k:${docKey} pos:${playbackPosition}"
    }
}
