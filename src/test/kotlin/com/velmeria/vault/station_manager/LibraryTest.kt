package com.velmeria.vault.station_manager

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The library: the station's documents after the sync, search, sort, categories, sync errors. */
/** On a station tablet's screen, where the header has room for its sync icons. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp")
class LibraryTest {
    @get:Rule val compose = AppHarness.composeRule()

    private val torque = "Torque Wrench Calibration"
    private val clearance = "Line Clearance Checklist"
    private val glove = "Safety Glove Fitting"
    private val form = "Calibration Record Form"

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(condition: () -> Boolean) = runCatching { AppHarness.waitShown(compose, 20_000) { AppHarness.runStartedServices(); condition() } }
        .onFailure { println("LISTED " + listed() + " " + AppHarness.server.requests); dump("WAITFAIL") }.getOrThrow()

    /** The listed documents of the given ones, top to bottom. */
    private fun listed(vararg names: String = arrayOf(torque, clearance, glove, form)): List<String> =
        names.filter(::shown).sortedBy { compose.onAllNodesWithText(it, substring = true).onFirst().fetchSemanticsNode().boundsInRoot.top }

    private fun dump(label: String) = println("$label " + compose.onAllNodes(isRoot(), useUnmergedTree = true).printToString())

    @Test
    fun listsTheStationDocumentsAfterTheSync() {
        AppHarness.openLibrary(compose)
        assertEquals(listOf(form, clearance, glove, torque), listed())
        listOf("$form (v2.1)", "$torque (v1.0)", "FRM-0104", "SOP-0102", "VID-0103", "WI-0101", "All Documents (4)")
            .forEach { assert(shown(it)) { it } }
        assert(AppHarness.server.requests.any { it.endsWith("/app/quality/stationmanager/sync") })
    }

    /** A sync that the server answers with an error shows the error icon, and its dialog the server's message. */
    @Test
    fun showsTheServersSyncError() {
        AppHarness.openLibrary(compose)
        AppHarness.server.failNextSync("GENERAL", "The vault is in maintenance.")
        waitFor { compose.onAllNodesWithTag("ReloadIcon").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("ReloadIcon").performClick()
        waitFor { compose.onAllNodesWithTag("SyncErrorIcon").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("SyncErrorIcon").performClick()
        waitFor { shown("The vault is in maintenance.") }
    }
}
