/*
 * Drives the app through the shared harness and a test server. The first test checks that viewing
 * a document stores one activity record and that logging out uploads it. The second checks that
 * ActivitySyncCoordinator uploads stored records in batches. The helpers read records from the
 * device store and from the server, and count the POSTs made to the activity object.
 */
package com.velmeria.vault.station_manager

import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.cache.FileHelper
import app.sync.ActivitySyncCoordinator
import com.velmeria.vault.station_manager.objects.AppGlobals
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import java.util.Date

/** Activity records of viewed documents, kept on the device and uploaded to the server in batches. */
@RunWith(AndroidJUnit4::class)
// The tests run in name order, the first ending signed out, as the next openLibrary needs.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ActivityRecordsTest {
    @get:Rule val compose = AppHarness.composeRule()

    private val app get() = AppHarness.app
    private val server get() = AppHarness.server

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Each poll calls runStartedServices before it checks the condition, with 30_000 passed to
     * waitShown as the limit.
     */
    private fun waitFor(condition: () -> Boolean) = AppHarness.waitShown(compose, 30_000) { AppHarness.runStartedServices(); condition() }
    /**
     * Gives an empty list when the file helper data cannot be built.
     */
    private fun stored() = FileHelper.createFileHelperData(app, AppGlobals)?.let { AppGlobals.documentStore.loadActivityData(it) }.orEmpty()
    private fun uploaded() = server.records("station_manager_activity__v", 1001)
    /**
     * Counts only POSTs to the activity object's endpoint, one for each upload call.
     */
    private fun posts() = server.requests.count { it.startsWith("POST") && it.endsWith("vobjects/station_manager_activity__v") }

    @Test
    fun a_viewedDocumentIsRecordedAndUploadedAtLogout() {
        val screen = AppHarness.openLibrary(compose)
        // Records already on the server are counted first, so that only the new ones are checked.
        val already = uploaded().size
        compose.onAllNodesWithText("Torque Wrench Calibration", substring = true)[0].performClick()
        // Opening the document stores exactly one record before anything is uploaded.
        waitFor { stored().size == 1 }
        screen.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor { shown("All Documents") }

        // Admin mode, signing in again, settings, log out: the pending record is uploaded first.
        compose.onNodeWithTag("TitleBarActionIcon-Admin Mode").performClick()
        waitFor { shown("Continue") }
        compose.onNodeWithText("Continue").performClick()
        AppHarness.signIn(compose, "operator@northplant.test", "Station#2024")
        waitFor { shown("Log Out") }
        compose.onNodeWithText("Log Out").performClick()
        waitFor { shown("Log out?") }
        // The dialog's button is the last "Log Out" node, after the settings entry.
        compose.onAllNodesWithText("Log Out").onLast().performClick()
        waitFor { compose.onAllNodesWithTag("UsernameField").fetchSemanticsNodes().isNotEmpty() }

        // Exactly one new record has reached the server by the time the sign-in screen is back.
        val record = uploaded().drop(already).single()
        // The server's fields compare as JSON text, so the strings keep their quotes.
        assertEquals("\"document_viewed__v\"", record["activity_type__v"].toString())
        assertEquals("\"0ST000000000101\"", record["station__v"].toString())
        // The record names the newest station device of vault 1001.
        assertEquals(server.records("station_device__v", 1001).last()["id"], record["station_device__v"])
    }

    @Test
    fun b_uploadSendsBatchesOfHundredAtMostTenPerCall() {
        AppHarness.openLibrary(compose)
        waitFor { compose.onAllNodesWithTag("ReloadIcon").fetchSemanticsNodes().isNotEmpty() }
        // The quotes are trimmed so the id can be passed as a plain string.
        val device = server.records("station_device__v", 1001).last()["id"].toString().trim('"')
        val start = System.currentTimeMillis()
        // 1050 views; the sixth names a device the server doesn't know, so only its record fails.
        val views = List(1050) {
            // The views are one second apart, and only index 5 gets the unknown device.
            FileHelper.createActivityData(Date(start + it * 1000L), 101, 1, 0, "0SD000000000101",
                if (it == 5) "0DV000000999999" else device, "0ST000000000101")!!
        }
        AppGlobals.documentStore.saveActivityData(views, FileHelper.createFileHelperData(app, AppGlobals)!!)
        val (before, already) = posts() to uploaded().size

        // The call returns null even though one record fails.
        runBlocking { assertNull(ActivitySyncCoordinator.syncActivities(app, AppGlobals)) }
        // With 1050 records in batches of 100 and at most 10 batches a call, the first call makes
        // 10 POSTs carrying 1000 records.
        assertEquals(10, posts() - before)
        // 999 of the 1000 records sent arrive; the one with the unknown device is missing.
        assertEquals(999, uploaded().size - already)
        // The failed record's batch is removed with the rest; the 50 left wait for the next call.
        assertEquals(views.drop(1000), stored())
        runBlocking { ActivitySyncCoordinator.syncActivities(app, AppGlobals) }
        // The second call sends the last 50 in one more POST and empties the store. That makes
        // 1049 in total, because the failed record is never sent again.
        assertEquals(11, posts() - before)
        assertEquals(listOf(1049, 0), listOf(uploaded().size - already, stored().size))
    }
}
