package app.video

import android.content.Context
import androidx.media3.common.PlaybackException
import app.attrs.EventAttributes
import app.cache.StationFileStore
import app.cache.toVaultInfo
import app.station.state.DocLastStateManager
import app.station.state.RecentVaultObjects
import app.station.state.VideoRenditionKey
import app.station.upload.StationDataUploader
import galnotro.GalnoTro

/**
 * State of the video viewer: the start position (from a link's time in seconds, else the position
 * saved when the video was last left), the decrypted temporary copy that the player reads, and the
 * activity record of the viewed document.
 */
class VideoViewModel(
    private val context: Context,
    private val lastStateManager: DocLastStateManager,
    private val recentVaultObjects: RecentVaultObjects,
) : StationDataUploader() {

    /** Start position in milliseconds; negative when the link asked for a negative time. */
    var positionMs: Long = 0L
        private set

    /** False when the link's time is not a number. */
    var isValid: Boolean = true
        private set

    /** Path of the temporary copy of the video, once copied. */
    var videoPath: String? = null
        private set

    private var timeText: String? = null

    private var linkKind: EventAttributes = EventAttributes.UNSPECIFIED

    /**
     * Reads the start time (seconds, as text) and the screen the viewer was opened from. A time of
     * "0" or none means no start time.
     */
    fun setArguments(timeStart: String?, navFrom: String?) {
        linkKind = navFrom?.let { EventAttributes.valueOf(it) } ?: EventAttributes.UNSPECIFIED
        timeText = timeStart
        val seconds = timeStart?.toLongOrNull()
        isValid = timeStart == null || seconds != null
        positionMs = (seconds ?: 0L) * 1000L
    }

    /**
     * Without a start time from the link, playback resumes where the video was last left.
     */
    fun loadVideo() {
        if (positionMs != 0L || !isValid) return
        val docKey = getInitializedVaultObject()?.toVaultInfo() ?: return
        val lastState = lastStateManager.get(docKey) as? VideoRenditionKey ?: return
        positionMs = lastState.playbackPosition ?: 0L
    }

    fun getTimeText(): String = timeText ?: ""

    fun resetPosition() {
        positionMs = 0L
        isValid = true
    }

    /**
     * Saves where playback stopped; a video watched to its end starts from the beginning next time.
     */
    fun savePosition(currentPositionMs: Long, durationMs: Long) {
        val docKey = getInitializedVaultObject()?.toVaultInfo() ?: return
        val position = if (durationMs > 0 && currentPositionMs >= durationMs) 0L else currentPositionMs
        lastStateManager.put(VideoRenditionKey(docKey, System.currentTimeMillis(), position))
    }

    /**
     * Copies the downloaded video to a decrypted temporary file for the player. False when the
     * video is not on the device or the copy failed.
     */
    suspend fun copyVideoToTemp(documentStore: StationFileStore): Boolean {
        val currentVault = vault ?: return false
        val document = getInitializedVaultObject() ?: return false
        val localPath = document.getLocalFilePath(currentVault, context) ?: return false
        videoPath = documentStore.copyToCache(localPath, context)
        return videoPath != null
    }

    /** Deletes the temporary copy. */
    fun releaseStore(documentStore: StationFileStore) {
        videoPath?.let { documentStore.deleteFile(it) }
        videoPath = null
    }

    /**
     * A video file that cannot be read leads to the station cleanup, before the resync.
     */
    suspend fun handlePlaybackException(exception: PlaybackException, appContext: Context) {
        GalnoTro.logThrowable(exception)
        uploadVaultData(appContext)
    }

    /** The shown video becomes the most recently viewed document. */
    fun start() {
        getInitializedVaultObject()?.let { recentVaultObjects.addRecentObject(it) }
    }

    /** The link's start time is used once: after a stop, the saved position applies. */
    fun stop() {
        timeText = null
        isValid = true
        positionMs = 0L
    }
}
