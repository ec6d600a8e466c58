/*
 * Shows a seek bar with position and duration labels and a full-screen button, all driven by a
 * TimeBarCallback that VideoPlayer sets to itself. updateProgress pulls position, duration and
 * buffered position from the callback and reposts itself every second while playback is active, so
 * the bar polls the player rather than being pushed updates. Drags on the bar go through
 * TimeBarScrubListener, which uses the internal scrubbing flag and formatter fields. In
 * full-screen mode the bar follows the controller overlay's visibility. Outside it, the bar is
 * shown for every loaded state.
 */
package com.velmeria.vault.station_manager.videoViewerScene

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.media3.common.Player
import androidx.media3.common.util.Util
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.TimeBar
import app.binding.TimeBarBinding
import com.velmeria.vault.station_manager.R
import app.support2.hide
import app.support2.show
import java.util.Formatter
import java.util.Locale

class PlayerTimeBarView(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int
) : ConstraintLayout(context, attrs, defStyleAttr) {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, -1)

    // Part of seek bar.
    private val binding: TimeBarBinding =
        TimeBarBinding.inflate(LayoutInflater.from(context), this, true)
    internal val positionTextView: TextView = binding.positionText
    private val durationTextView: TextView = binding.durationText
    private val timeBar: DefaultTimeBar = binding.seekBar
    /**
     * This is public so the owner can attach a click listener. Its selected state mirrors the
     * full-screen flag.
     */
    val fullScreenButton: ImageButton = binding.playButton
    private val constraintLayout: ConstraintLayout = binding.controlsLayout

    // Seekbar callback.
    interface TimeBarCallback {
        fun seekTo(position: Long)
        fun getPosition(): Long
        fun getDuration(): Long
        fun getBufferedPosition(): Long
        fun getPlaybackState(): Int
        fun isPlaying(): Boolean
    }

    var callback: TimeBarCallback? = null

    private var fullScreen = false
    /**
     * While true, updateProgress leaves both labels alone so the position text set by the scrub
     * listener is not overwritten.
     */
    internal var scrubbing: Boolean = false
    private val scrubListener: TimeBar.OnScrubListener = TimeBarScrubListener(this)

    // Controller seekbar time format
    internal var formatBuilder: StringBuilder = StringBuilder()
    /**
     * This is internal so TimeBarScrubListener formats times with the same builder and formatter.
     */
    internal var formatter: Formatter = Formatter(formatBuilder, Locale.getDefault())

    // Controller visibility.
    private var overlayVisibility = View.VISIBLE

    init {
        timeBar.addListener(scrubListener)
    }

    /**
     * Refreshes the seek bar progress.
     *
     */
    private val updateProgressAction: Runnable =
        Runnable { updateProgress() }


    /**
     * Removing the pending update stops the one-second polling while the bar is hidden.
     */
    private fun hideControls() {
        hide()
        removeCallbacks(updateProgressAction)
    }

    /**
     * Calling updateProgress here refreshes the values at once and restarts polling if playback is
     * active.
     */
    private fun showControls() {
        show()
        updateProgress()
    }

    /**
     * Drops any pending update so the runnable does not run after the view is detached.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        removeCallbacks(updateProgressAction)
    }

    /**
     * Switches the seek bar between full screen and default view.
     *
     * @param showFullScreen flag to indicate full screen or default view.
     */
    fun setFullScreenMode(showFullScreen: Boolean) {
        // This is read before fullScreen is overwritten, because it needs the old value.
        val leavingFullScreen = fullScreen && !showFullScreen
        fullScreen = showFullScreen
        if (showFullScreen) {
            fullScreenButton.isSelected = true
            constraintLayout.setBackgroundColor(Color.TRANSPARENT)
            // Entering full screen while the overlay is hidden hides the bar at once, matching
            // later overlay changes.
            if (overlayVisibility != View.VISIBLE) hideControls()
        } else {
            fullScreenButton.isSelected = false
            constraintLayout.setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.black
                )
            )
            // Leaving full screen, the bar no longer follows the overlay, so it shows again.
            if (leavingFullScreen && overlayVisibility != View.VISIBLE) showControls()
        }
    }

    /**
     * Change the video item seek bar based on the player state
     *
     */
    fun updateProgress() {
        // With no callback, every value is zero and nothing is rescheduled, because playbackState
        // stays null.
        val position: Long = callback?.getPosition() ?: 0
        val duration: Long = callback?.getDuration() ?: 0
        val bufferedPosition: Long = callback?.getBufferedPosition() ?: 0

        timeBar.setPosition(position)
        timeBar.setDuration(duration)
        timeBar.setBufferedPosition(bufferedPosition)

        if (!scrubbing) {
            positionTextView.text = Util.getStringForTime(formatBuilder, formatter, position)
            durationTextView.text = Util.getStringForTime(formatBuilder, formatter, duration);
        }

        // Remove scheduled updates.
        removeCallbacks(updateProgressAction)
        // Schedule an update if necessary.
        val playbackState: Int? = callback?.getPlaybackState()
        // Polling continues while playing, or while the state is neither ended nor idle. For
        // example, when paused in STATE_READY it still refreshes every 1000 ms, but after
        // STATE_ENDED it stops until something calls updateProgress again.
        if(callback!=null && callback?.isPlaying()==true) {
            postDelayed(updateProgressAction, 1000)
        } else if(playbackState!=null && playbackState!=Player.STATE_ENDED && playbackState!=Player.STATE_IDLE) {
            postDelayed(updateProgressAction, 1000)
        }
    }

    /**
     * Changes the view visibility to show/hide.
     *
     * @param visibility View visibility
     */
    fun setOverlayVisibility(visibility: Int) {
        // Outside full screen the value is only stored, and the bar stays as it is.
        // setFullScreenMode uses the stored value later.
        if(fullScreen) {
            if (visibility == View.VISIBLE) {
                showControls()
            } else {
                hideControls()
            }
        }
        overlayVisibility = visibility
    }

    /**
     * Changes the view state on based on the player state.
     *
     * @param btnState Player button state.
     */
    fun setPlayerButtonState(btnState: PlayerButtonState) {
        when (btnState) {
            is PlayerButtonState.Initial -> {
                hideControls()
            }
            is PlayerButtonState.Played,
            is PlayerButtonState.Paused,
            is PlayerButtonState.Ended -> {
                // The bar is shown unless it is in full screen with the overlay hidden. Buffering
                // and Idle fall to else and leave it unchanged.
                if (overlayVisibility == View.VISIBLE || !fullScreen) {
                    showControls()
                }
            }
            else -> {}
        }
    }
}
