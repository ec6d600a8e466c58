/*
 * Covers sign-in on the login screen against AppHarness's server. One test signs in, checks that
 * exactly one auth request went out, then closes the activity and restarts the process. It expects
 * the vault chooser with no login fields. The other test opens the forgot-password link and shows
 * the required-fields error on the keyboard's Done key without any auth request. It then signs in
 * with a wrong password and then a corrected one. Requests are counted from a size taken before
 * launch, so traffic sent by prepare is left out.
 */
package com.velmeria.vault.station_manager

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class LoginTest {
    /**
     * The Compose rule that every lookup and action in this class goes through; AppHarness builds
     * it.
     */
    @get:Rule val compose = AppHarness.composeRule()

    /**
     * Waits up to 10 seconds for a node whose text matches exactly; substrings do not count.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun signInMovesOnToVaultSelectionAndRestartSkipsLogin() {
        AppHarness.prepare()
        // Requests sent up to here, such as those made by prepare, are skipped by the drop below.
        val sent = AppHarness.server.requests.size
        val first = AppHarness.launch()
        AppHarness.signIn(compose, "operator@northplant.test", "Station#2024")
        waitForText("Choose Vault")
        // Of the auth requests sent after launch, exactly one is allowed: POST /auth/api.
        assertEquals(listOf("POST /auth/api"), AppHarness.server.requests.drop(sent).filter { it.contains("/auth/") })

        // The stored session (and the vault saved at sign-in) lead a new start past the login screen.
        first.close()
        // The restart runs only after the first activity is closed, so the new start reads only
        // what was stored.
        AppHarness.restartProcess()
        AppHarness.launch()
        waitForText("Choose Vault")
        // The login fields are never shown on this start.
        assertTrue(compose.onAllNodesWithTag("UsernameField").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun loginScreenShowsErrorsAndOpensForgotLinks() {
        AppHarness.prepare()
        // The package manager gets a browser activity for exactly this forgot-password intent, so
        // the intent resolves to a handler.
        val forgot = Intent(Intent.ACTION_VIEW, Uri.parse("https://login.docs-portal.example/auth/forgotpassword"))
        shadowOf(AppHarness.app.packageManager).addResolveInfoForIntent(forgot, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        val sent = AppHarness.server.requests.size
        val scenario = AppHarness.launch()
        compose.onNodeWithTag("ForgotPassword").performClick()
        // The intent is only peeked here, not consumed, so the next line can take it and compare
        // its URI.
        compose.waitUntil(10_000) { shadowOf(AppHarness.app).peekNextStartedActivity() != null }
        assertEquals(forgot.data, shadowOf(AppHarness.app).nextStartedActivity.data)

        // The keyboard's Done key on the (single-line) password field signs in even while it is empty.
        compose.onNodeWithTag("UsernameField").performTextInput("operator@northplant.test")
        // Clicking focuses the password field, and idling lets the focus settle before the view
        // looks it up.
        compose.onNodeWithTag("PasswordField").performClick()
        compose.waitForIdle()
        scenario.onActivity {
            // Opens an input connection on the focused view and sends the Done action, as the
            // keyboard would.
            it.window.decorView.findFocus().onCreateInputConnection(EditorInfo())!!.performEditorAction(EditorInfo.IME_ACTION_DONE)
        }
        waitForText("Username and password are required.")
        // The empty-field check happens in the app, so no auth request may follow it.
        assertTrue(AppHarness.server.requests.drop(sent).none { it.contains("/auth/") })

        // A wrong password: the server's answer as the app maps it; the fields stay for correction.
        compose.onNodeWithTag("PasswordField").performTextInput("Wrong#2024")
        compose.onNodeWithTag("LoginButton").performClick()
        waitForText("The username or password is incorrect.")
        // Replacement rather than input, because the field still holds the wrong password and
        // typing would add to it.
        compose.onNodeWithTag("PasswordField").performTextReplacement("Station#2024")
        compose.onNodeWithTag("LoginButton").performClick()
        waitForText("Choose Vault")
    }
}
