package app.video

/**
 * What the video player resumes with after it was stopped: whether it plays as soon as it is
 * ready, and the position in milliseconds.
 */
data class PlaybackState(
    var enabled: Boolean = false,
    var playbackPosition: Long = 0L,
)
