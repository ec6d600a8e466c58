/*
 * Owns an ExoPlayer for one video URI and connects it to a PlayerView and the two custom control
 * views, acting as the callback for both. Player events go through the listener attached in
 * prepare and become PlayerButtonState values in a StateFlow that callers read through
 * getStateFlow. Nothing here feeds that flow to the views. Controller visibility changes from the
 * PlayerView are passed on to both views. PlaybackState holds position and play-when-ready across
 * stopAndSave, and prepare reads them back.
 */
package com.velmeria.vault.station_manager.videoViewerScene

import android.content.Context
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import app.video.PlaybackState
import kotlin.math.max
import kotlin.math.min

class VideoPlayer(
    private val playerState: PlaybackState,
    private val playerView: PlayerView,
    private val playerTimerBarView: PlayerTimeBarView,
    private val playerControlButtonView: PlayerControlButtonView,
    context: Context,
    private val forwardStepMs: Int,
    private val rewindStepMs: Int,
    private val exceptionHandler: (PlaybackException) -> Unit,
    private val videoFile: String
) : PlayerTimeBarView.TimeBarCallback, PlayerControlButtonView.PlayerControlCallback {

    private val tag = "Player"

    // Player UI button state.
    private val playbackStateFlow: MutableStateFlow<PlayerButtonState> =
        MutableStateFlow(PlayerButtonState.Initial)

    // Exo player
    private val player: ExoPlayer
    /**
     * Both views receive the same value. The time bar acts on it only in full screen, while the
     * button bar applies it at once.
     */
    private fun onControllerVisibilityChanged(visibility: Int) {
        Log.d(tag, "overlay visible=$visibility")
        playerTimerBarView.setOverlayVisibility(visibility)
        playerControlButtonView.setOverlayVisibility(visibility)
    }

    private fun addPlayerListener(player: ExoPlayer) =
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // This is true only for the first change out of Initial, because nothing here sets
                // the flow back to Initial after construction.
                val firstTimeLoaded = playbackStateFlow.value == PlayerButtonState.Initial
                Log.d(
                    tag, "onIsPlayingChanged $isPlaying ${
                        playbackStateFlow.value
                    } ${player.currentPosition}"
                )
                when {
                    // Any change to not playing is reported as Paused with the current position.
                    // onPlaybackStateChanged may then replace that with Buffering or Ended.
                    isPlaying -> playbackStateFlow.value = PlayerButtonState.Played(
                        player.currentPosition,
                        firstTimeLoaded
                    )
                    else -> playbackStateFlow.value = PlayerButtonState.Paused(
                        player.currentPosition,
                        firstTimeLoaded
                    )
                }
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                val firstTimeLoaded = playbackStateFlow.value == PlayerButtonState.Initial

                when (playbackState) {
                    Player.STATE_IDLE -> {
                        Log.d(tag, "Player.STATE_IDLE")
                        playbackStateFlow.value = PlayerButtonState.Idle
                    }
                    Player.STATE_BUFFERING -> {
                        Log.d(tag, "Player.STATE_BUFFERING")
                        playbackStateFlow.value = PlayerButtonState.Buffering
                    }
                    Player.STATE_READY -> {
                        Log.d(tag, "Player.STATE_READY playWhenReady:?? " +
                                " exoPlayer.duration=${player.duration}" +
                                "  pos:${player.currentPosition}")
                        // READY maps to Paused even when play-when-ready is set.
                        // onIsPlayingChanged moves it to Played once playback actually starts.
                        playbackStateFlow.value = PlayerButtonState.Paused(
                            player.currentPosition,
                            firstTimeLoaded
                        )
                    }
                    Player.STATE_ENDED -> {
                        Log.d(tag, "Player.STATE_ENDED $firstTimeLoaded" +
                                "  exoPlayer.duration=${player.duration}" +
                                "  pos:${player.currentPosition}")
                        playbackStateFlow.value = PlayerButtonState.Ended(firstTimeLoaded)
                    }
                }
                // The time bar refreshes after every state change, which also starts or stops its
                // one-second polling according to the new state.
                syncTimeBar()
            }

            override fun onPlayerError(error: PlaybackException) {
                // Errors do not change the button state. The handler passed in decides what
                // happens.
                exceptionHandler.invoke(error)
            }
        })


    private fun pausePlayer() {
        player.playWhenReady = false
    }

    private fun startPlayer() {
        // Playing after the end restarts from zero instead of staying at the end.
        if (player.playbackState == Player.STATE_ENDED) {
            seekTo(0)
        }
        player.playWhenReady = true
    }

    /**
     * Seeks by the given offset, clamped between zero and the duration.
     */
    private fun seekBy(offsetMs: Long) {
        // For example, at 3000 ms a 10000 ms rewind gives -7000, which is clamped to 0. Forwarding
        // past a 60000 ms duration stops at 60000.
        var targetPositionMs: Long = player.currentPosition + offsetMs
        val duration: Long = player.duration
        // C.TIME_UNSET means the duration is not known yet, so only the lower bound of zero
        // applies.
        if (duration != C.TIME_UNSET) {
            targetPositionMs = min(targetPositionMs, duration)
        }
        targetPositionMs = max(targetPositionMs, 0L)
        seekTo(targetPositionMs)
    }

    /**
     * Sync playerTimerBarView seek bar on playTime change.
     */
    private fun syncTimeBar() {
        playerTimerBarView.updateProgress()
    }

    override fun getPlaybackState(): Int {
        return player.playbackState
    }

    /**
     * Backward by [rewindStepMs] milliseconds.
     *
     */
    override fun rewind() {
        seekBy(-rewindStepMs.toLong())
    }

    /**
     * Forward by [forwardStepMs] milliseconds.
     *
     */
    override fun fastForward() {
        seekBy(forwardStepMs.toLong())
    }

    /**
     * Content positions leave out any ad playback, so the bar shows only the video's own timeline.
     */
    override fun getBufferedPosition(): Long {
        return player.contentBufferedPosition
    }

    override fun getDuration(): Long {
        return player.duration
    }

    override fun getPosition(): Long {
        return player.contentPosition
    }

    override fun isPlaying(): Boolean {
        return player.isPlaying
    }

    /**
     * Access the exo player.
     *
     * @return Exo player.
     */
    fun getPlayer(): ExoPlayer {
        return player
    }

    /**
     * Access player button state flow.
     *
     * @return Player button state flow.
     */
    fun getStateFlow(): StateFlow<PlayerButtonState> {
        return playbackStateFlow
    }

    /**
     * Release player resource.
     *
     */
    fun release() {
        // Every other method here uses player, so none of them should be called after this.
        player.release()
    }

    /**
     * To pause the video player
     */
    override fun pause() {
        pausePlayer()
    }

    /**
     * To play the video player
     */
    override fun play() {
        startPlayer()
    }

    /**
     * Call when player ready.
     *
     */
    fun prepare() {
        // This starts loading the media item set in init, then applies the saved play-when-ready
        // flag and seeks to the saved position in item 0.
        player.prepare()
        player.playWhenReady = playerState.enabled
        player.seekTo(0, playerState.playbackPosition)

        // Bind listener.
        addPlayerListener(player)
    }

    /**
     * Call when player stop.
     *
     */
    fun stopAndSave() {
        // Player State
        with(player) {
            // The values are read before stop(), so prepare can restore the position and play
            // intent from the moment of stopping.
            playerState.playbackPosition = currentPosition
            playerState.enabled = playWhenReady
            stop()
        }
    }

    /**
     * To seek video player
     */
    override fun seekTo(position: Long) {
        // syncTimeBar right after the seek updates the labels at once instead of waiting for the
        // next polling tick.
        player.seekTo(position)
        syncTimeBar()
    }

    init {
        // Builds the player and gives it its single media item. prepare must still be called
        // before anything plays.
        player = ExoPlayer.Builder(context).setTrackSelector(DefaultTrackSelector(context)).build()
        playerView.player = player
        player.setMediaItem(MediaItem.fromUri(videoFile))
        // From here on, both views call back into this object, even before prepare.
        playerTimerBarView.callback = this
        playerControlButtonView.callback = this

        playerView.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener {
            onControllerVisibilityChanged(it)
        })
    }
}
