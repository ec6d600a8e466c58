/*
 * Builds a ConstraintLayout of four image buttons that sends taps to a PlayerControlCallback and
 * changes which buttons show as PlayerButtonState changes. Taps go through onClick, which picks
 * the callback method by view id. VideoPlayer sets that callback to itself. setOverlayVisibility
 * records the controller overlay's visibility, and setPlayerButtonState reads it, so a state
 * change does not bring the bar back while the overlay is hidden. Play and pause are never shown
 * together.
 */
package com.velmeria.vault.station_manager.videoViewerScene

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import app.binding.ButtonBarBinding
import com.velmeria.vault.station_manager.R
import app.support2.hide
import app.support2.show

class PlayerControlButtonView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr),
    View.OnClickListener {

    private val binding: ButtonBarBinding =
        ButtonBarBinding.inflate(LayoutInflater.from(context), this, true)
    // Binding slots do not follow the button order: third is play, second pause, fifth
    // fast-forward and fourth rewind. onClick maps the same ids, so change both together.
    private val playButton: ImageButton = binding.thirdButton
    private val pauseButton: ImageButton = binding.secondButton
    private val fastForwardButton: ImageButton = binding.fifthButton
    private val rewindButton: ImageButton = binding.fourthButton

    // Controller visibility.
    private var overlayVisibility = View.VISIBLE

    // player controls.
    interface PlayerControlCallback {
        fun rewind()
        fun fastForward()
        fun pause()
        fun play()
    }

    // This stays null until VideoPlayer assigns itself in its init. While it is null, the safe
    // calls in onClick make taps do nothing.
    var callback: PlayerControlCallback? = null

    // All four buttons share this view as their listener, so onClick must tell them apart by id.
    init {
        playButton.setOnClickListener(this)
        pauseButton.setOnClickListener(this)
        fastForwardButton.setOnClickListener(this)
        rewindButton.setOnClickListener(this)
    }

    /**
     * @see android.view.View.OnClickListener.onClick
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.fifth_button -> callback?.fastForward()
            R.id.second_button -> callback?.pause()
            R.id.third_button -> callback?.play()
            R.id.fourth_button -> callback?.rewind()
        }
    }

    /**
     * Changes the view visibility to show/hide.
     *
     * @param visibility View visibility
     */
    fun setOverlayVisibility(visibility: Int) {
        // Applies the visibility to the view at once and keeps it, so later state changes follow
        // it too.
        this.visibility = visibility
        overlayVisibility = visibility
    }


    /**
     * Changes the view state on based on the player state.
     *
     * @param btnState Player button state.
     */
    fun setPlayerButtonState(btnState: PlayerButtonState) {
        // Idle matches no branch and leaves the buttons as they are.
        when (btnState) {
            is PlayerButtonState.Initial -> {
                this.hide()
            }
            is PlayerButtonState.Played -> {
                playButton.hide()
                pauseButton.show()
                fastForwardButton.show()
                rewindButton.show()
                // The buttons are swapped in every case, but the bar is shown again only while the
                // overlay is visible. With the overlay hidden, it stays hidden.
                if (overlayVisibility == View.VISIBLE) {
                    this.show()
                }
            }

            is PlayerButtonState.Paused, is PlayerButtonState.Ended -> {
                playButton.show()
                pauseButton.hide()
                fastForwardButton.show()
                rewindButton.show()
                if (overlayVisibility == View.VISIBLE) {
                    this.show()
                }
            }

            is PlayerButtonState.Buffering -> {
                // Buffering hides the whole bar, as Initial does.
                this.hide()
            }

            else -> {}
        }
    }
}
