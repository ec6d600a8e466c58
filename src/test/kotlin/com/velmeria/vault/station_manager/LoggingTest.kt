/*
 * Checks the app's logs from end to end. In a debuggable build, signing in as "diagnostics" shares
 * the log through a chooser. The inner ACTION_SEND stream, served by the app's file provider,
 * holds the plain startup message. A real sign-in and vault choice then lead the app to upload
 * logs that contain both that message and a vault request's response. Finally, the non-empty files
 * in the app's private log directory must contain neither text.
 */
package com.velmeria.vault.station_manager

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class LoggingTest {
    /**
     * The Compose rule, built by AppHarness, that the sign-in steps run through.
     */
    @get:Rule val compose = AppHarness.composeRule()

    /**
     * Written as a JSON fragment, quotes included, because the log entries are matched as JSON
     * text.
     */
    private val startLine = "\"message\":\"No Current Vault or Station\""
    /**
     * Text of the log entry for the vault detail response, which appears only after a vault is
     * chosen.
     */
    private val requestLine = "Response for vaultmobile/vaultdetail"

    @Test
    fun logsAreEncryptedSharedAsDiagnosticsAndUploadedAfterSignIn() {
        // The app is prepared before the debuggable flag is set and before launch, so the flag is
        // in place when the login screen reads it.
        AppHarness.prepare()
        // A debug build: the login screen takes the "diagnostics" user.
        AppHarness.app.applicationInfo.flags = AppHarness.app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        AppHarness.launch()
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("UsernameField").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("UsernameField").performTextInput("diagnostics")
        compose.onNodeWithTag("PasswordField").performTextInput("x")
        compose.onNodeWithTag("LoginButton").performClick()
        var chooser: Intent? = null
        // Each round idles the UI and takes the next started activity. nextStartedActivity
        // consumes the entry, so the value is kept in chooser.
        compose.waitUntil(10_000) { compose.waitForIdle(); chooser = shadowOf(AppHarness.app).nextStartedActivity; chooser != null }
        // The started activity is a chooser that wraps the real share intent in EXTRA_INTENT.
        val share = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        val stream = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared stream must come from the app's own file provider authority.
        assertEquals("com.velmeria.vault.station_manager.fileprovider", stream.authority)
        // The shared content is read back through the content resolver and decoded as UTF-8.
        val shared = AppHarness.app.contentResolver.openInputStream(stream)!!.readBytes().decodeToString()
        // Shared logs are readable text that still holds the startup entry written before any
        // sign-in.
        assertTrue(shared, shared.contains(startLine))

        // The first successful vault request after sign-in hands the log on to the server.
        AppHarness.signIn(compose, "operator@northplant.test", "Station#2024")
        // After sign-in, the vault is picked by its name and confirmed with Next.
        AppHarness.waitShown(compose) { compose.onAllNodesWithText("North Plant Quality").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("North Plant Quality").performClick()
        compose.onNodeWithTag("NextButton").performClick()
        // Waits until some uploaded log holds the vault detail response.
        AppHarness.waitShown(compose) { AppHarness.server.uploadedLogs.any { it.toString().contains(requestLine) } }
        // The upload also carries entries written before sign-in.
        assertTrue(AppHarness.server.uploadedLogs.any { it.toString().contains(startLine) })

        // On the device the log files hold none of that text.
        val files = AppHarness.app.getDir("galnotro", Context.MODE_PRIVATE).listFiles()!!.filter { it.length() > 0 }
        // At least one non-empty log file must exist, so the check below is not passed by an empty
        // directory.
        assertTrue(files.isNotEmpty())
        // Neither the startup message nor the response text may appear in any file's raw contents.
        files.map { it.readText() }.forEach { assertFalse(it.contains("No Current Vault") || it.contains(requestLine)) }
    }
}
