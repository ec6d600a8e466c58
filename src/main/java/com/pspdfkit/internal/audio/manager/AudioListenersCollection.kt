/*
 * Keeps two separate listener registries, one for playback-mode changes and one for recording-mode
 * changes, and passes enter, change and exit events to them. The add and remove calls from
 * AudioModeListeners only touch the matching ListenerCollection. The internal notify methods
 * receive the active controller from the audio code. Each notify method hands a block to h_2.d
 * with an argument built from L_2.a(Z_2.c()), and that block walks the matching collection, giving
 * the same controller to every listener. Playback listeners never receive recording events, and
 * recording listeners never receive playback events.
 */
package com.pspdfkit.internal.audio.manager

import O5.L_2
import O5.Z_2
import O5.h_2
import androidx.compose.runtime.internal.StabilityInferred
import com.pspdfkit.internal.utilities.ListenerCollection
import com.pspdfkit.ui.audio.AudioModeListeners
import com.pspdfkit.ui.audio.AudioModeListeners.AudioPlaybackModeChangeListener
import com.pspdfkit.ui.audio.AudioModeListeners.AudioRecordingModeChangeListener
import com.pspdfkit.ui.audio.AudioPlaybackController
import com.pspdfkit.ui.audio.AudioRecordingController

/**
 * Groups and notifies user listeners
 */
@StabilityInferred(parameters = 0)
internal class AudioListenersCollection : AudioModeListeners {

    /**
     * All playback mode listeners
     */
    private val playbackListeners: ListenerCollection<AudioPlaybackModeChangeListener> =
        ListenerCollection<AudioPlaybackModeChangeListener>()

    /**
     * All recording mode listeners
     */
    private val recordingListeners: ListenerCollection<AudioRecordingModeChangeListener> =
        ListenerCollection<AudioRecordingModeChangeListener>()

    /**
     * A registered playback listener receives only the three playback notifications below.
     */
    override fun addAudioPlaybackModeChangeListener(listener: AudioPlaybackModeChangeListener) {
        playbackListeners.add(listener)
    }

    /**
     * Recording listeners are stored apart from playback ones, so an object implementing both
     * interfaces must be added through each method to receive events for both modes.
     */
    override fun addAudioRecordingModeChangeListener(listener: AudioRecordingModeChangeListener) {
        recordingListeners.add(listener)
    }

    override fun removeAudioPlaybackModeChangeListener(listener: AudioPlaybackModeChangeListener) {
        playbackListeners.remove(listener)
    }

    /**
     * Removal only affects the recording collection, so a listener also registered for playback
     * still gets playback events.
     */
    override fun removeAudioRecordingModeChangeListener(listener: AudioRecordingModeChangeListener) {
        recordingListeners.remove(listener)
    }

    /**
     * Notifies listeners about exiting the playback state.
     */
    internal fun notifyAudioPlaybackModeExited(controller: AudioPlaybackController) {
        // The loop is not run directly but passed as a block to h_2.d, so when listeners are
        // invoked depends on that call.
        h_2.d(
            L_2.a(Z_2.c())
        ) {
            for (listener in playbackListeners) {
                listener.onExitAudioPlaybackMode(controller)
            }
        }
    }

    /**
     * Notifies listeners about changing the playback state.
     */
    internal fun notifyAudioPlaybackModeChanged(controller: AudioPlaybackController) {
        h_2.d(
            L_2.a(Z_2.c())
        ) {
            for (listener in playbackListeners) {
                listener.onChangeAudioPlaybackMode(controller)
            }
        }
    }

    /**
     * Notifies listeners about entering the playback state.
     */
    internal fun notifyAudioPlaybackModeEntered(controller: AudioPlaybackController) {
        h_2.d(
            L_2.a(Z_2.c())
        ) {
            for (listener in playbackListeners) {
                listener.onEnterAudioPlaybackMode(controller)
            }
        }
    }

    /**
     * Notifies listeners about exiting the recording state.
     */
    internal fun notifyAudioRecordingModeExited(controller: AudioRecordingController) {
        h_2.d(
            L_2.a(Z_2.c())
        ) {
            for (listener in recordingListeners) {
                listener.onExitAudioRecordingMode(controller)
            }
        }
    }

    /**
     * Notifies listeners about changing the recording state.
     */
    internal fun notifyAudioRecordingModeChanged(controller: AudioRecordingController) {
        h_2.d(
            L_2.a(Z_2.c())
        ) {
            for (listener in recordingListeners) {
                listener.onChangeAudioRecordingMode(controller)
            }
        }
    }

    /**
     * Notifies listeners about entering the recording state.
     */
    internal fun notifyAudioRecordingModeEntered(controller: AudioRecordingController) {
        // Entering recording mode uses the same h_2.d block pattern as the five other notify
        // methods.
        h_2.d(
            L_2.a(Z_2.c())
        ) {
            for (listener in recordingListeners) {
                listener.onEnterAudioRecordingMode(controller)
            }
        }
    }
}
