/*
 * Tests that deep links, whether opened through the launcher or scanned as QR codes by BackCamera,
 * lead to the right screen or message. Most tests start at the station's library through
 * AppHarness.openLibrary. Links then go through launch(), which first moves the screens already
 * open to the background. Each wait uses await(), which advances the main looper's clock and
 * creates any services the app started on every poll. Checks read the navigation destination
 * through entry(), the viewer's loaded document through its StationDocumentsViewModel, and alerts
 * through ShadowDialog.
 */
package com.velmeria.vault.station_manager

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.navigation.NavBackStackEntry
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.velmeria.vault.station_manager.launcherScene.MainActivity
import components.documentinfo.StationDocumentsViewModel
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.camera.BackCamera

@RunWith(AndroidJUnit4::class)
class DeepLinkTest {
    /**
     * Comes from AppHarness, so composition effects run on the main thread and the screens
     * AppHarness.launch opened are closed when the test ends.
     */
    @get:Rule val compose = AppHarness.composeRule()

    private val pdfLink = "vaultstationmanager://open-document?docid=101&vaultid=1001&major=1&minor=0"
    /**
     * The time goes into the query unchanged, so tests can pass invalid values such as "-5" or
     * "abc"; "2" is expected to start the video at 2000 ms.
     */
    private fun videoLink(time: String) = "vaultstationmanager://open-document?docid=103&vaultid=1001&time=$time"
    private val torque = "Torque Wrench Calibration"
    private val glove = "Safety Glove Fitting"

    /**
     * Every MainActivity scenario this test opened; launch() moves them to CREATED and
     * closeScreens() closes them after the test.
     */
    private val screens = mutableListOf<ActivityScenario<MainActivity>>()

    @After
    fun closeScreens() = screens.forEach { it.close() }

    /** Signed in as the operator at Assembly Line 1, the library showing. */
    private fun atStation() = AppHarness.openLibrary(compose).also { screens += it }

    /** Opens the link from outside: the screens showing go to the background, as the system does. */
    private fun launch(link: String): ActivityScenario<MainActivity> {
        screens.forEach { it.moveToState(Lifecycle.State.CREATED) }
        return AppHarness.launch(link).also { screens += it }
    }

    /**
     * Each poll advances the main looper by 100 ms, so delayed work can run, and creates the
     * services the app asked to start, which Robolectric only records; it gives up after 40 s.
     */
    private fun await(condition: () -> Boolean) = compose.waitUntil(40_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        AppHarness.runStartedServices()
        condition()
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun ActivityScenario<MainActivity>.entry(): NavBackStackEntry? {
        var entry: NavBackStackEntry? = null
        // onActivity runs the block on the main thread before returning, so entry is set by the
        // time it is read; it stays null while the back stack is empty.
        onActivity { entry = (it.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController.currentBackStackEntry }
        return entry
    }

    /**
     * Waits until the viewer shows the document and has loaded its info (a load still running when
     * the test closes the screens would fail on the activity gone).
     */
    private fun ActivityScenario<MainActivity>.awaitViewer(name: String) {
        var viewer: Fragment? = null
        await {
            // The primary navigation fragment of the NavHostFragment's child manager is the
            // destination currently shown.
            onActivity { viewer = (it.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).childFragmentManager.primaryNavigationFragment }
            // The view check comes before the `!!`, so the view model is only looked up once a
            // shown fragment exists.
            entry()?.destination?.id == R.id.viewerView && viewer?.view != null &&
                ViewModelProvider(viewer!!)[StationDocumentsViewModel::class.java].state.value.document?.name == name
        }
    }

    /** The texts of the alert showing, from the top down: title, message, buttons. */
    private fun dialogTexts(): List<String> {
        // With no alert showing, the list is empty, which await's conditions treat as not yet.
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: return emptyList()
        fun texts(view: View): List<String> = when {
            // Views are visited depth-first in child order, and invisible or gone ones are
            // skipped.
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOf(view.text.toString())
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
        return texts(dialog.window!!.decorView)
    }

    /** A picture of the code as the camera sees it: a QR code in the middle of a white sheet. */
    private fun qrPicture(text: String): File {
        // A 300x300 bit matrix, with each set bit one black pixel.
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        val picture = BufferedImage(720, 1280, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 720) for (y in 0 until 1280) {
            // The code is centred on the 720x1280 sheet: (720 - 300) / 2 = 210 and (1280 - 300) /
            // 2 = 490, so it covers x 210..509 and y 490..789.
            val inCode = x - 210 in 0 until 300 && y - 490 in 0 until 300 && code[x - 210, y - 490]
            picture.setRGB(x, y, if (inCode) 0 else 0xffffff)
        }
        return File.createTempFile("code", ".png").also { ImageIO.write(picture, "png", it) }
    }

    private fun ActivityScenario<MainActivity>.player(): Player? {
        var player: Player? = null
        // Returns null while the activity has no playerView, for example before a video is shown.
        onActivity { player = it.findViewById<PlayerView>(R.id.playerView)?.player }
        return player
    }

    private fun ActivityScenario<MainActivity>.scan(link: String) {
        // The picture is set before the scan icon is tapped, so the camera fragment sees it when
        // it opens.
        BackCamera.see(qrPicture(link))
        compose.onNodeWithTag("TitleBarActionIcon-Scan").performClick()
        await { entry()?.destination?.id == R.id.fragment_camera }
        // pdfLink must open Torque Wrench Calibration; every other link passed here must open
        // Safety Glove Fitting.
        awaitViewer(if (link == pdfLink) torque else glove)
    }

    /** A scanned code opens its document, a video at the link's start time. */
    @Test
    fun scannedCodeOpensDocument() {
        val app = atStation()
        // Granted up front, so the camera fragment opens without a permission request.
        shadowOf(AppHarness.app).grantPermissions(Manifest.permission.CAMERA)
        try {
            app.scan(pdfLink)
            // Back leaves the viewer, so the second scan starts from the library like the first.
            app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            await { app.entry()?.destination?.id == R.id.currentVaultView }
            app.scan(videoLink("2"))
            await { app.player()?.playbackState == Player.STATE_READY }
            // time=2 in the link is in seconds; the player reports milliseconds.
            assertEquals(2000L, app.player()!!.currentPosition)
        } finally {
            // Cleared even on failure, so later tests' cameras see no picture.
            BackCamera.see(null)
        }
    }

    @Test
    fun launcherLinkOpensDocumentInRunningApp() {
        atStation()
        launch(pdfLink).awaitViewer(torque)
    }

    @Test
    fun listingLinkOpensLibraryWithItsCategories() {
        atStation()
        // The category filter must show Torque Wrench Calibration and hide Safety Glove Fitting.
        val library = launch("vaultstationmanager://open-document-listing?vaultid=1001&category=calibration__c")
        await { library.entry()?.destination?.id == R.id.currentVaultView && shows(torque) && !shows(glove) }
    }

    /** A link opened before sign-in is answered after it, on the vault choice. */
    @Test
    fun linkBeforeSignInGetsItsMessageAfterIt() {
        // Only prepare(), not openLibrary(): the link arrives while the login screen shows.
        AppHarness.prepare()
        launch(pdfLink)
        AppHarness.signIn(compose, "lead@northplant.test", "Lead#2024")
        await { shows("Please sign in to the app and choose a station before opening this link.") }
    }

    /** A link the app can't follow shows the app's message for it: another vault's, a bad start time. */
    @Test
    fun linkErrorsShowMessages() {
        atStation()
        // The link is for vault 1002, while the operator is signed in to vault 1001.
        launch("vaultstationmanager://open-document?docid=201&vaultid=1002")
        await { shows("The link is for vault 1002, but you are signed in to vault 1001.") }
        // Each bad time still opens the video document; the alert is checked on top of the viewer.
        for (time in listOf("-5", "abc")) {
            launch(videoLink(time)).awaitViewer(glove)
            await { dialogTexts().contains("The start time $time in the link is not valid.") }
            ShadowDialog.getLatestDialog().dismiss()
        }
    }

    /** The scanner asks for the camera, ignores codes that are no vault link, and routes a link's error to the library. */
    @Test
    fun scannerRefusals() {
        val app = atStation()
        fun openScanner() {
            compose.onNodeWithTag("TitleBarActionIcon-Scan").performClick()
            await { app.entry()?.destination?.id == R.id.fragment_camera }
        }
        openScanner()
        app.onActivity { a ->
            val request = shadowOf(a).lastRequestedPermission
            // Answers the activity's last permission request as denied, as a user refusing would.
            a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        await { dialogTexts().isNotEmpty() }
        // Visible TextViews in the alert's layout that hold no text are dropped before comparing.
        assertEquals(listOf("Camera permission required", AppHarness.app.getString(R.string.string__library__scanner__permission_warning), "OK"),
            dialogTexts().filter { it.isNotEmpty() })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // OK on the refusal alert returns to the library.
        await { app.entry()?.destination?.id == R.id.currentVaultView }

        shadowOf(AppHarness.app).grantPermissions(Manifest.permission.CAMERA)
        try {
            // An https code is not a vault link: the scanner stays open and reports it in its
            // status text.
            BackCamera.see(qrPicture("https://example.test/manual"))
            openScanner()
            await { statusText(app) == "This is not a valid Vault code." }
            // A minor version without a major one is a link error, which the scanner passes on to
            // the library's message.
            BackCamera.see(qrPicture("vaultstationmanager://open-document?docid=101&vaultid=1001&minor=2"))
            await { app.entry()?.destination?.id == R.id.currentVaultView && shows("The link has a minor version but no major version.") }
        } finally {
            BackCamera.see(null)
        }
    }

    private fun statusText(app: ActivityScenario<MainActivity>): String? {
        var text: String? = null
        // The result is null while the scanner's statusText view is not on screen.
        app.onActivity { text = it.findViewById<TextView>(R.id.statusText)?.text?.toString() }
        return text
    }
}
