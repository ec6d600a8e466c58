/*
 * Updates the owning PlayerTimeBarView's position label while the user drags the seek bar, and
 * asks its callback to seek when the drag ends. The scrubbing flag is held for the length of the
 * drag, so updateProgress does not overwrite the label meanwhile.
 */
package com.velmeria.vault.station_manager.videoViewerScene

import androidx.media3.common.util.Util
import androidx.media3.ui.TimeBar

class TimeBarScrubListener(private val playerTimeBarView: PlayerTimeBarView) : TimeBar.OnScrubListener {
    override fun onScrubMove(timeBar: TimeBar, position: Long) {
        playerTimeBarView.positionTextView.text =
            Util.getStringForTime(
                playerTimeBarView.formatBuilder,
                playerTimeBarView.formatter,
                position
            )
    }

    override fun onScrubStart(timeBar: TimeBar, position: Long) {
        playerTimeBarView.scrubbing = true
        playerTimeBarView.positionTextView.text =
            Util.getStringForTime(
                playerTimeBarView.formatBuilder,
                playerTimeBarView.formatter,
                position
            )
    }

    /**
     * Clearing scrubbing before seekTo lets the updateProgress that VideoPlayer.seekTo triggers
     * rewrite both labels.
     */
    override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
        playerTimeBarView.scrubbing = false
        playerTimeBarView.callback?.seekTo(position)
    }
}
