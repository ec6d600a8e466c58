/*
 * Tests settings and logout on top of the library that AppHarness opens. openSettings goes through
 * admin mode, asks for sign-in again and waits for the user's email, which marks the settings
 * screen. One test switches the station to Paint Shop and checks that both the list and the stored
 * station changed. It then logs out through the confirmation and expects the stored vault and
 * station to be gone. The other test arms a permission error, starts the sync service directly,
 * taps retry and expects the login screen. It also expects no stored station and the server's
 * station device record set inactive.
 */
package com.velmeria.vault.station_manager

import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velmeria.vault.station_manager.components.library.sync.SyncService
import com.velmeria.vault.station_manager.objects.AppGlobals
import com.velmeria.vault.station_manager.objects.StationStorage
import com.velmeria.vault.station_manager.objects.VaultStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Settings (reached through the library's admin mode) and logout, by the user and forced by the server. */
@RunWith(AndroidJUnit4::class)
class SettingsLogoutTest {
    /**
     * The Compose rule that every lookup and action in this class goes through; AppHarness builds
     * it.
     */
    @get:Rule val compose = AppHarness.composeRule()

    /**
     * Getters, so each access reads AppHarness's current app and server rather than a value
     * captured at construction.
     */
    private val app get() = AppHarness.app
    private val server get() = AppHarness.server

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Polls for up to 30 seconds, running started services before each check. On failure it prints
     * the last 12 server requests and the unmerged tree, then rethrows the original failure.
     */
    private fun waitFor(condition: () -> Boolean) = runCatching {
        AppHarness.waitShown(compose, 30_000) { AppHarness.runStartedServices(); condition() }
    }.onFailure { println("DBGFAIL " + server.requests.takeLast(12) + compose.onRoot(useUnmergedTree = true).printToString()) }.getOrThrow()

    /**
     * The login screen counts as shown once its username field exists.
     */
    private fun loginShown() = compose.onAllNodesWithTag("UsernameField").fetchSemanticsNodes().isNotEmpty()

    /** From the library: admin mode, signing in again, then the settings screen. */
    private fun openSettings() {
        compose.onNodeWithTag("TitleBarActionIcon-Admin Mode").performClick()
        waitFor { shown("Continue") }
        compose.onNodeWithText("Continue").performClick()
        AppHarness.signIn(compose, "operator@northplant.test", "Station#2024")
        // The signed-in user's email appears on the settings screen, so its showing ends the wait.
        waitFor { shown("operator@northplant.test") }
    }

    @Test
    fun settingsSwitchesStationThenLogsOut() {
        AppHarness.openLibrary(compose)
        openSettings()
        // Settings shows the current station with the vault's name in parentheses.
        assert(shown("Assembly Line 1 (North Plant Quality)"))

        compose.onNodeWithText("Switch Stations").performClick()
        waitFor { shown("Continue") }
        compose.onNodeWithText("Continue").performClick()
        AppHarness.chooseStation(compose, null, "Paint Shop")
        // Paint Shop's documents include the clearance checklist but not the torque wrench, which
        // tells the two stations' lists apart.
        waitFor { shown("Line Clearance Checklist") && !shown("Torque Wrench Calibration") }
        // The new station is persisted, not only shown.
        assertEquals("Paint Shop", StationStorage.loadStation(app)!!.name)

        openSettings()
        assert(shown("Paint Shop (North Plant Quality)"))
        compose.onNodeWithText("Log Out").performClick()
        waitFor { shown("Log out?") }
        // Both the settings button and the one in the confirmation carry this text; the test
        // clicks the last match.
        compose.onAllNodesWithText("Log Out").onLast().performClick()
        waitFor { loginShown() }
        // Logging out clears both the stored vault and the stored station.
        assertNull(VaultStorage.loadVault(app))
        assertNull(StationStorage.loadStation(app))
    }

    @Test
    fun serverEndingTheStationLogsOut() {
        AppHarness.openLibrary(compose)
        // This error code for the next sync is what leads to the forced logout below.
        server.failNextSync("NO_APPLICATION_CLIENT_PERMISSION", "No permission")
        waitFor { compose.onAllNodesWithTag("ReloadIcon").fetchSemanticsNodes().isNotEmpty() }
        // The next sync, as the polling scheduler starts it.
        SyncService.startService(AppGlobals)
        // The forced logout waits for the user to tap the retry prompt.
        waitFor { shown("Tap to retry") }
        compose.onNodeWithText("Tap to retry").performClick()
        waitFor { loginShown() }
        assertNull(StationStorage.loadStation(app))
        // The newest station device record on the server must hold the status inactive__v once the
        // JSON quotes are trimmed.
        assertEquals("inactive__v", server.records("station_device__v").last()["status__v"].toString().trim('"'))
    }
}
