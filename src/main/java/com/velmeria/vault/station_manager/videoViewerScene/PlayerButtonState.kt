/*
 * Lists the UI states of the player controls. Played and Paused carry a position, and the last
 * three record whether the previous state was Initial.
 */
package com.velmeria.vault.station_manager.videoViewerScene

// Playback button state.
sealed class PlayerButtonState {
    object Idle : PlayerButtonState()
    object Initial : PlayerButtonState()
    object Buffering : PlayerButtonState()
    data class Played(val positionMs: Long, val firstTimeLoaded: Boolean) : PlayerButtonState()
    data class Paused(val positionMs: Long, val firstTimeLoaded: Boolean) : PlayerButtonState()
    data class Ended(val firstTimeLoaded: Boolean) : PlayerButtonState()
}
