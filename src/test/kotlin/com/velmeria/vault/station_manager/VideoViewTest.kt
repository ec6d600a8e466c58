package com.velmeria.vault.station_manager

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.navigation.fragment.NavHostFragment
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.documents3.LibraryViewModel
import client.VaultClient
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.launcherScene.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The video view as the library opens it, on the stand-in server's 40 s training video. The device
 * has no video codecs under Robolectric: Media3 reads the real file and plays it on its own clock.
 */
@RunWith(AndroidJUnit4::class)
class VideoViewTest {
    @get:Rule val compose = AppHarness.composeRule()
    private lateinit var activity: MainActivity
    private lateinit var vault: Vault

    /** The library of Assembly Line 1, whose sync has fetched the training video into the file cache. */
    private fun openLibrary() {
        AppHarness.openLibrary(compose).onActivity { activity = it }
        vault = VaultClient.currentUser!!.vaults.first { it.id == 1001 }
    }

    /** What a link's route does with its start time: NavigationRouter hands it to this call. */
    private fun openVideo(time: String) {
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val doc = LibraryViewModel.getInstance().documents.value!!.first { it.name == "Safety Glove Fitting" }
        NavHistory.navigateToVaultObjectWithTimestamp(host.navController, vault, doc, activity, time)
        idleUntil { player()?.playbackState == Player.STATE_READY }
    }

    private fun leaveVideo() {
        activity.onBackPressedDispatcher.onBackPressed()
        idleUntil { player() == null }
    }

    /** Media3's playback thread keeps time by the main looper's clock, which moves only while the looper is idled. */
    private fun idleUntil(condition: () -> Boolean) = AppHarness.waitShown(compose, condition = condition)

    private fun player() = activity.findViewById<PlayerView>(R.id.playerView)?.player
    private fun text(id: Int) = activity.findViewById<TextView>(id)!!.text.toString()
    private fun click(id: Int) = activity.findViewById<View>(id)!!.performClick()

    /** Waits for the app's alert, confirms it and returns its message. */
    private fun confirmAlert(): String {
        idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return message
    }

    /**
     * Tapped in the library, the video is prepared and waits for play; play runs it, pause holds it,
     * forward and rewind move it by the app's steps and stop at its ends. A link's time (seconds) is where playback starts; a negative
     * time or one past the end is reported and playback starts at 0; without a time, the video
     * resumes where it was left.
     */
    @Test
    fun playsVideoFromLibraryAndLinkStartTimes() {
        openLibrary()
        AppHarness.tapRow(compose, "Safety Glove Fitting")
        idleUntil { player()?.playbackState == Player.STATE_READY }
        assertEquals("00:40", text(R.id.durationText))
        val start = player()!!.currentPosition
        click(R.id.third_button)
        idleUntil { player()!!.currentPosition >= start + 500 }
        click(R.id.second_button)
        // The playback thread may be a step ahead when it takes the pause: the position is read once it has.
        shadowOf((player() as ExoPlayer).playbackLooper).idle()
        shadowOf(Looper.getMainLooper()).idle()
        val paused = player()!!.currentPosition
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        assertEquals(paused, player()!!.currentPosition)
        val forward = activity.resources.getInteger(R.integer.exoplayer_playback_fastforward_increment_ms)
        val rewind = activity.resources.getInteger(R.integer.exoplayer_playback_rewind_increment_ms)
        click(R.id.fifth_button)
        assertEquals(paused + forward, player()!!.currentPosition)
        click(R.id.fourth_button)
        assertEquals(paused + forward - rewind, player()!!.currentPosition)
        repeat(3) { click(R.id.fifth_button) }
        assertEquals("00:40", text(R.id.positionText))
        repeat(9) { click(R.id.fourth_button) }
        assertEquals(0L, player()!!.currentPosition)
        leaveVideo()

        openVideo("2")
        assertEquals(2000L, player()!!.currentPosition)
        assertEquals("00:02", text(R.id.positionText))
        leaveVideo()
        openVideo("-3")
        assertEquals(activity.getString(R.string.DL_TIMENUMBER_EXCEEDS_VIDEODURATION, "-3"), confirmAlert())
        assertEquals(0L, player()!!.currentPosition)
        leaveVideo()
        openVideo("50")
        assertEquals(activity.getString(R.string.DL_TIMENUMBER_INVALID, "50", 40), confirmAlert())
        idleUntil { player()!!.currentPosition == 0L }
        leaveVideo()
        openVideo("0")
        assertEquals(2000L, player()!!.currentPosition)
    }
}
