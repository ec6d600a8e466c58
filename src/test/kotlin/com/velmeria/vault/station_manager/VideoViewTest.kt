package com.velmeria.vault.station_manager

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.navigation.fragment.NavHostFragment
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.documents3.LibraryViewModel
import app.security.encryptedstreams.EncryptedStreams
import client.VaultClient
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.ims.Cache.File.VaultFileCache
import com.velmeria.vault.station_manager.launcherScene.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * The video view as the library opens it, on the stand-in server's 3 s training video. The device
 * has no video codecs under Robolectric: Media3 reads the real file and plays it on its own clock.
 */
@RunWith(AndroidJUnit4::class)
class VideoViewTest {
    @get:Rule val compose = AppHarness.composeRule()
    private lateinit var activity: MainActivity
    private lateinit var vault: Vault

    /** The library of Assembly Line 1, which lists the training video, with the video on the device. */
    private fun openLibrary() {
        AppHarness.openLibrary(compose).onActivity { activity = it }
        vault = VaultClient.currentUser!!.vaults.first { it.id == 1001 }
        AppHarness.waitShown(compose) { LibraryViewModel.getInstance().documents.value.orEmpty().any { it.name == "Safety Glove Fitting" } }
        placeVideoOnDevice()
    }

    // TEMP: nothing in the app downloads renditions yet; this leaves the encrypted file and its
    // rendition row as VaultFileCache.fetchFile does.
    private fun placeVideoOnDevice() {
        val doc = LibraryViewModel.getInstance().documents.value!!.first { it.name == "Safety Glove Fitting" }
        val file = File(AppHarness.app.filesDir, "glove-fitting.mp4")
        EncryptedStreams(file, AppHarness.app).outputStream!!.use { it.write(File("stubs/server/data/files/glove-fitting.mp4").readBytes()) }
        inBackground {
            VaultFileCache.create(vault, AppHarness.app)!!.openDatabase { db ->
                VaultFileCache.docRenditionTable.createTable(db)
                VaultFileCache.docRenditionTable.insert(mapOf("StationDocumentID" to doc.documentId,
                    "VaultDocumentVersionModifiedByDate" to "", "StationDocumentVersionModifiedByDate" to "",
                    "RenditionType" to "video_rendition__v", "DocumentID" to doc.statusCode, "MajorVersion" to doc.majorVersion,
                    "MinorVersion" to doc.minorVersion, "FileName" to file.absolutePath, "MIMEType" to "video/mp4"), db)
            }
        }
    }

    // TEMP: what the library's row click (and a link, with its time) does, until that click navigates.
    private fun openVideo(time: String) {
        val doc = LibraryViewModel.getInstance().documents.value!!.first { it.name == "Safety Glove Fitting" }
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        NavHistory.navigateToVaultObjectWithTimestamp(host.navController, vault, doc, activity, time)
        idleUntil { player()?.playbackState == Player.STATE_READY }
    }

    private fun leaveVideo() {
        activity.onBackPressedDispatcher.onBackPressed()
        idleUntil { player() == null }
    }

    /** Runs work off the main thread while the main looper keeps running what it posts there. */
    private fun inBackground(work: suspend () -> Unit) {
        val job = CoroutineScope(Dispatchers.IO).launch { work() }
        idleUntil { job.isCompleted }
    }

    /** Media3's playback thread keeps time by the main looper's clock, which moves only while the looper is idled. */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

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
     * A link's time (seconds) is where playback starts; a negative time or one past the end is
     * reported and playback starts at 0; without a time, the video resumes where it was left.
     */
    @Test
    fun startTimeRules() {
        openLibrary()
        openVideo("2")
        assertEquals(2000L, player()!!.currentPosition)
        assertEquals("00:02", text(R.id.positionText))
        leaveVideo()
        openVideo("-3")
        assertEquals(activity.getString(R.string.DL_TIMENUMBER_EXCEEDS_VIDEODURATION, "-3"), confirmAlert())
        assertEquals(0L, player()!!.currentPosition)
        leaveVideo()
        openVideo("10")
        assertEquals(activity.getString(R.string.DL_TIMENUMBER_INVALID, "10", 3), confirmAlert())
        idleUntil { player()!!.currentPosition == 0L }
        leaveVideo()
        openVideo("0")
        assertEquals(2000L, player()!!.currentPosition)
    }
}
