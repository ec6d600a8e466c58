/*
 * Drives the library screen through Compose UI tests on a station-tablet screen size, against the
 * fake server that AppHarness provides. The tests cover the document list after the sync, search
 * highlighting, the sort orders, the category filter, recents, a sync error sent by the server and
 * a periodic sync run by WorkManager. Each test starts from AppHarness.openLibrary and then reads
 * the semantics tree through the helpers shown, listed and bold. Between checks, waitFor keeps
 * calling AppHarness.runStartedServices. The order of the list is judged by where each title sits
 * on screen, not by any list data.
 */
package com.velmeria.vault.station_manager

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.text.font.FontWeight
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velmeria.vault.station_manager.objects.AppGlobals
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.network.NetworkClock
import com.velmeria.vault.station_manager.objects.SyncTimeStore
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * The library: the station's documents after the sync, search, sort, categories, recents, sync errors,
 * background sync. On a station tablet's screen, where the header has room for its sync icons.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp")
class LibraryTest {
    /**
     * The Compose rule that every lookup and action in this class goes through; AppHarness builds
     * it.
     */
    @get:Rule val compose = AppHarness.composeRule()

    /**
     * Titles of the four synced documents. By default listed() looks only for these, and every
     * expected order below is a list of them.
     */
    private val torque = "Torque Wrench Calibration"
    private val clearance = "Line Clearance Checklist"
    private val glove = "Safety Glove Fitting"
    private val form = "Calibration Record Form"

    /**
     * True when at least one node of the merged tree contains the text as a substring, so a row
     * reading "Calibration Record Form (v2.1)" counts for the bare title.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Polls the condition for up to 40 seconds through AppHarness.waitShown, calling
     * runStartedServices before every check. On timeout it prints the listed titles, the server's
     * requests and the whole tree, then rethrows the original failure so the test still fails.
     */
    private fun waitFor(condition: () -> Boolean) = runCatching { AppHarness.waitShown(compose, 40_000) { AppHarness.runStartedServices(); condition() } }
        .onFailure { println("LISTED " + listed() + " " + AppHarness.server.requests); dump("WAITFAIL") }.getOrThrow()

    /** The listed documents of the given ones, top to bottom. */
    private fun listed(vararg names: String = arrayOf(torque, clearance, glove, form)): List<String> =
        names.filter(::shown).sortedBy { compose.onAllNodesWithText(it, substring = true).onFirst().fetchSemanticsNode().boundsInRoot.top }

    /** The bold (highlighted) parts of the document's row. */
    private fun bold(name: String): List<String> = compose.onAllNodesWithText(name, substring = true).onFirst().fetchSemanticsNode()
        .config[SemanticsProperties.Text].flatMap { t -> t.spanStyles.filter { it.item.fontWeight == FontWeight.Bold }.map { t.text.substring(it.start, it.end) } }

    /**
     * Prints the full unmerged tree from every root, with no depth limit, for debugging a failed
     * wait.
     */
    private fun dump(label: String) = println("$label " + compose.onAllNodes(isRoot(), useUnmergedTree = true).printToString(Int.MAX_VALUE))

    /**
     * Right after opening, the four documents come in the default order: form, clearance, glove,
     * torque.
     */
    @Test
    fun listsTheStationDocumentsAfterTheSync() {
        AppHarness.openLibrary(compose)
        assertEquals(listOf(form, clearance, glove, torque), listed())
        // Version suffixes, document numbers and the category count all have to appear as
        // substrings; a failing assert names the missing text.
        listOf("$form (v2.1)", "$torque (v1.0)", "FRM-0104", "SOP-0102", "VID-0103", "WI-0101", "All Documents (4)")
            .forEach { assert(shown(it)) { it } }
        // The library must have reached the server's sync endpoint, not merely shown cached rows.
        assert(AppHarness.server.requests.any { it.endsWith("/app/quality/stationmanager/sync") })
    }

    /** Search narrows the list and bolds the match; each sort order orders it. */
    @Test
    fun searchesAndSortsTheList() {
        AppHarness.openLibrary(compose)
        compose.onNodeWithTag("TitleBarActionIcon-Search").performClick()
        // The search field appears as the only node with a set-text action, so the test waits for
        // it before typing.
        waitFor { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput("calib")
        // "calib" matches two titles whatever their case; the form sits above the torque wrench.
        waitFor { listed() == listOf(form, torque) }
        // Only the matched span is bold, and it keeps the title's own capital: "Calib", not the
        // typed "calib".
        assertEquals(listOf("Calib"), bold(torque))
        compose.onNodeWithTag("ClearIcon").performClick()
        // The clear icon closes the search field itself, so the test waits until no editable node
        // is left.
        waitFor { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }

        compose.onNodeWithTag("TitleBarActionIcon-Sort").performClick()
        waitFor { shown("Sort By") }
        // Picks a sort option, then clicks the direction toggle if one is given once its tag
        // appears, and waits until the rows stand in the expected order.
        fun sortBy(option: String, expected: List<String>, toggle: String? = null) {
            compose.onNodeWithText(option).performClick()
            toggle?.let {
                waitFor { compose.onAllNodesWithTag(it).fetchSemanticsNodes().isNotEmpty() }
                compose.onNodeWithTag(it).performClick()
            }
            waitFor { listed() == expected }
        }
        // On its first pick, Document Format gives form, clearance, torque, glove.
        sortBy("Document Format", listOf(form, clearance, torque, glove))
        // Effective Date needs its upward toggle clicked before the expected order glove, torque,
        // clearance, form shows.
        sortBy("Effective Date", listOf(glove, torque, clearance, form), "SortOrderIcon-SortByEffectiveDate-up")
        sortBy("Document Name", listOf(torque, glove, clearance, form))
        // Picking Document Format again gives a different order from its first pick, so the result
        // depends on the choices made before it and not only on the option.
        sortBy("Document Format", listOf(glove, form, clearance, torque))
    }

    /**
     * A category chosen in the dialog keeps only its documents. On a narrow screen: a dialog holding
     * a text field loops Robolectric's layout on screens wider than 320dp.
     */
    @Test
    @Config(qualifiers = "w320dp-h800dp")
    fun filtersByCategory() {
        AppHarness.openLibrary(compose)
        // The category button is found by its content description and only appears once the
        // library has loaded.
        waitFor { compose.onAllNodesWithContentDescription("Category").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Category").performClick()
        // "Production" showing marks the dialog's category list as loaded.
        waitFor { shown("Production") }
        // The search matches the labels as shown: "All Documents" for the all-documents row.
        val dialogSearch = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        // "Documents" matches only the all-documents label, so the Production row has to vanish.
        dialogSearch.performTextInput("Documents")
        waitFor { !shown("Production") && compose.onAllNodesWithText("All Documents").fetchSemanticsNodes().isNotEmpty() }
        // Clearing the field brings back the full category list.
        dialogSearch.performTextClearance()
        waitFor { shown("Production") }
        compose.onNodeWithText("Production").performClick()
        compose.onNodeWithText("Done").performClick()
        // Production followed by Done leaves only the clearance checklist.
        waitFor { listed() == listOf(clearance) }
    }

    /** A document opened from the library is listed under recent. */
    @Test
    fun listsOpenedDocumentsUnderRecent() {
        // openLibrary returns the activity scenario, which is later used to press back.
        val screen = AppHarness.openLibrary(compose)
        AppHarness.tapRow(compose, clearance)
        // Waits until the app's global recent list holds the opened document before going back.
        waitFor { AppGlobals.recentVaultObjects.recentObjects.isNotEmpty() }
        screen.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // The recent tab's label carries the count of opened documents.
        waitFor { shown("Recent (1)") }
        // The tab tagged LibraryTab1 shows only the opened document.
        compose.onNodeWithTag("LibraryTab1").performClick()
        waitFor { listed() == listOf(clearance) }
    }

    /** A sync that the server answers with an error shows the error icon, and its dialog the server's message. */
    @Test
    fun showsTheServersSyncError() {
        AppHarness.openLibrary(compose)
        // Arms an error for the next sync only; tapping reload then triggers that sync.
        AppHarness.server.failNextSync("GENERAL", "The vault is in maintenance.")
        waitFor { compose.onAllNodesWithTag("ReloadIcon").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("ReloadIcon").performClick()
        waitFor { compose.onAllNodesWithTag("SyncErrorIcon").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("SyncErrorIcon").performClick()
        // The dialog behind the error icon shows the server's own message text.
        waitFor { shown("The vault is in maintenance.") }
    }

    /** A document added on the server shows after the next background sync: WorkManager's periodic SyncWorker, once a sync is due. */
    @Test
    fun listsADocumentAddedOnTheServerAfterTheNextBackgroundSync() {
        val app = AppHarness.app
        // This is set up before the library opens, so the unique periodic work that the app
        // enqueues lands in this test WorkManager. The app's worker factory builds the real
        // worker, and SynchronousExecutor runs it on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder()
            .setWorkerFactory(app.workManagerConfiguration.workerFactory).setExecutor(SynchronousExecutor()).build())
        AppHarness.openLibrary(compose)
        val id = AppHarness.server.addDocument("0ST000000000101", "Forklift Daily Inspection", "SOP-0199")
        // Whatever happens, the finally block removes the added document again by the id the
        // server returned.
        try {
            // The last attempted sync time is set 21 minutes before network time: 21 × 60,000 =
            // 1,260,000 ms earlier, so a sync counts as due.
            SyncTimeStore.setLastAttemptedSyncTime(Date(NetworkClock.currentTime().time - 21 * 60_000), app)
            // single() fails unless exactly one work entry exists under the unique name.
            val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("StationManagerPeriodicSync").get().single()
            // Marks the period as elapsed so the test driver runs the periodic sync now.
            WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(work.id)
            waitFor { shown("Forklift Daily Inspection") }
        } finally {
            AppHarness.server.removeDocument("0ST000000000101", id)
        }
    }
}
