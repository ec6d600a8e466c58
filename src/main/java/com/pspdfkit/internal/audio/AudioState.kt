package com.pspdfkit.internal.audio

/**
 * Audio state enum
 *
 * Can be used for managing the audio states in the app.
 */
internal enum class AudioState {
    /**
     * Application not in audio state
     */
    STOPPED,

    /**
     * Application in an audio recording state
     */
    RECORDING,

    /**
     * Application in an audio recording state but the recording was paused and can be resumed.
     */
    RECORDING_PAUSED,

    /**
     * Application in an audio playback state
     */
    PLAYING,

    /**
     * Application in an audio playback state but the playback was paused and can be resumed.
     */
    PLAYING_PAUSED,
}
