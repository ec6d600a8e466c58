/*
 * Drives the vault picker and then the station picker through Compose semantics nodes, found by
 * test tag or by text, after signing in through AppHarness. start prepares the app, launches it,
 * signs in and waits for the vault list. pickVault selects a vault and presses Next, and each test
 * then waits on texts, snackbars or the navigation destination. Assertions read the app's stored
 * station, the test server's station_device__v records and the requests it received, so the tests
 * depend on the server's seeded vaults, stations and users. The one test that changes server data
 * restores it in finally.
 */
package com.velmeria.vault.station_manager

import android.widget.TextView
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.material.R as MaterialR
import com.velmeria.vault.station_manager.launcherScene.MainActivity
import com.velmeria.vault.station_manager.objects.StationDeviceManager
import com.velmeria.vault.station_manager.objects.StationStorage
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.velmeria.vault.station_manager.objects.SyncManager
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Choosing the vault and the station after sign-in, with the version and permission checks. */
@RunWith(AndroidJUnit4::class)
class StationSelectionTest {
    /**
     * The rule comes from AppHarness rather than a bare createEmptyComposeRule, so every test
     * shares the harness's Compose setup.
     */
    @get:Rule val compose = AppHarness.composeRule()

    /**
     * Matches on substring, so "Plant Quality" is found by any vault name that contains it, and
     * "is not supported by the vault (26.2.0)" is found inside a longer message.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Returns a record field's primitive content as a string, or null when the field is missing or
     * JSON null, so the comparisons below never throw on absent fields.
     */
    private fun JsonObject.field(name: String) = this[name]?.jsonPrimitive?.content

    private fun waitFor(text: String) = AppHarness.waitShown(compose) { shown(text) }

    private fun start(user: String, password: String): ActivityScenario<MainActivity> {
        AppHarness.prepare()
        val scenario = AppHarness.launch()
        AppHarness.signIn(compose, user, password)
        // Waits until both the vault list node and at least one vault name are present. The list
        // can exist before its entries load, and clicking a name too early would find no node.
        AppHarness.waitShown(compose) { compose.onAllNodesWithTag("VaultList").fetchSemanticsNodes().isNotEmpty() && shown("Plant Quality") }
        return scenario
    }

    private fun pickVault(name: String) {
        compose.onNodeWithText(name).performClick()
        compose.onNodeWithTag("NextButton").performClick()
    }

    /**
     * The snackbar is a Material View and not a Compose node, so its text is read from the
     * activity's decor view inside onActivity. It is null while no snackbar is showing, which
     * keeps waitShown polling.
     */
    private fun snackbarText(scenario: ActivityScenario<MainActivity>): String? {
        var text: String? = null
        scenario.onActivity { text = it.window.decorView.findViewById<TextView>(MaterialR.id.snackbar_text)?.text?.toString() }
        return text
    }

    @Test
    fun leadPicksVaultSearchesStationAndOpensLibrary() {
        val scenario = start("lead@northplant.test", "Lead#2024")
        assertTrue(shown("South Plant Quality"))
        pickVault("North Plant Quality")
        // The vault's active stations, as the server lists them.
        waitFor("Paint Shop")
        assertTrue(shown("Assembly Line 1"))
        // Stations the server doesn't list as active for this vault must not appear. "Packaging
        // Cell" belongs to the South vault, as a later test shows.
        assertTrue(!shown("Old Press Line") && !shown("Packaging Cell"))

        compose.onNodeWithTag("SearchIcon").performClick()
        AppHarness.waitShown(compose) { compose.onAllNodesWithTag("SearchBar").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("SearchBar").performTextInput("oven")
        AppHarness.waitShown(compose) { !shown("Assembly Line 1") }
        assertTrue(shown("Paint Shop"))

        compose.onNodeWithText("Paint Shop").performClick()
        compose.onNodeWithTag("NextButton").performClick()
        waitFor("Yes, Switch Station")
        compose.onNodeWithText("Yes, Switch Station").performClick()
        // Switching stations runs slower than the other waits, hence the 30 s limit. The
        // destination is read from the NavHostFragment's controller on each poll until it is
        // currentVaultView.
        AppHarness.waitShown(compose, 30_000) {
            var destination: Int? = null
            scenario.onActivity {
                val host = it.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
                destination = host.navController.currentDestination?.id
            }
            destination == R.id.currentVaultView
        }

        // The chosen station is stored locally under its server id.
        assertEquals("0ST000000000102", StationStorage.loadStation(AppHarness.app)?.id)
        val deviceId = StationDeviceManager.getDeviceId(AppHarness.app)
        // single fails on zero matches and on more than one, so the switch must register exactly
        // one device record for this device and station in vault 1001.
        val record = AppHarness.server.records("station_device__v", 1001)
            .single { it.field("device_id__v") == deviceId && it.field("station__v") == "0ST000000000102" }
        // The record's login user is the signed-in user's server id as a string.
        assertEquals("61002", record.field("login_user__v"))
        // The library's first sync runs to its end, so that it doesn't carry on into the next test.
        AppHarness.waitShown(compose, 60_000) {
            // Started services run on every poll so the sync can advance. Both conditions are
            // needed: with only the in-progress flag, the wait could pass before the sync had
            // begun.
            AppHarness.runStartedServices()
            AppHarness.server.requests.any { it.endsWith("/stationmanager/sync") } && !SyncManager.syncInProgressState.value
        }
    }

    /** A station chosen in one vault, then another vault picked: confirming asks for a station again. */
    @Test
    fun stationOfTheVaultLeftIsChosenAgain() {
        val scenario = start("lead@northplant.test", "Lead#2024")
        pickVault("North Plant Quality")
        waitFor("Assembly Line 1")
        compose.onNodeWithText("Assembly Line 1").performClick()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        AppHarness.waitShown(compose) { compose.onAllNodesWithTag("VaultList").fetchSemanticsNodes().isNotEmpty() }
        pickVault("South Plant Quality")
        waitFor("Packaging Cell")
        // Next is pressed in the South vault without choosing a station there, so the North choice
        // must not carry over.
        compose.onNodeWithTag("NextButton").performClick()
        waitFor("Yes, Switch Station")
        compose.onNodeWithText("Yes, Switch Station").performClick()
        AppHarness.waitShown(compose) { snackbarText(scenario) == "Please select a station." }
        // The picker stays on the station list instead of moving on.
        assertTrue(compose.onAllNodesWithTag("StationList").fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun vaultTheGateRejectsOrWithoutStationsKeepsThePickerOnVaults() {
        // This user can see the Pilot Plant Quality vault.
        val scenario = start("admin@northplant.test", "Admin#2024")
        // Vault 1003 is two releases ahead of the app: the gate's message, and no station list.
        pickVault("Pilot Plant Quality")
        waitFor("is not supported by the vault (26.2.0)")
        assertTrue(compose.onAllNodesWithTag("StationList").fetchSemanticsNodes().isEmpty())
        // Dismisses the gate's dialog so the vault list can be used again.
        compose.onNodeWithText("OK").performClick()

        // A vault with no active station: the message, and the loading overlay clears.
        AppHarness.server.updateRecord("station__v", "0ST000000000201", "status__v", "inactive__v")
        try {
            pickVault("South Plant Quality")
            AppHarness.waitShown(compose) { snackbarText(scenario) == "No stations are available in this vault." }
            // The spinner must clear after the empty result, or the picker would stay blocked.
            AppHarness.waitShown(compose) { compose.onAllNodesWithTag("LoadingSpinner").fetchSemanticsNodes().isEmpty() }
            assertTrue(compose.onAllNodesWithTag("VaultList").fetchSemanticsNodes().isNotEmpty())
        } finally {
            AppHarness.server.updateRecord("station__v", "0ST000000000201", "status__v", "active__v")
        }
    }

    @Test
    fun userWithoutClientPermissionGetsTheMessage() {
        // This user signs in and sees vaults but lacks the client permission.
        start("visitor@northplant.test", "Visitor#2024")
        pickVault("North Plant Quality")
        waitFor("Station Manager is not enabled for user visitor@northplant.test")
        assertTrue(compose.onAllNodesWithTag("StationList").fetchSemanticsNodes().isEmpty())
        // records is called without a vault id, and no device record for user 61004 may exist in
        // any vault.
        assertTrue(AppHarness.server.records("station_device__v").none { it.field("login_user__v") == "61004" })
    }
}
