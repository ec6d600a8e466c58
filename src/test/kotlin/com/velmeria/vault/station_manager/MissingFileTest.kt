package com.velmeria.vault.station_manager

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** A document whose file can't be downloaded: the sync marks its row, whose error icon opens the app's dialog. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp")
class MissingFileTest {
    @get:Rule val compose = AppHarness.composeRule()

    @Test
    fun missingFileShowsTheRowsError() {
        AppHarness.server.loseFile(103)
        // A second lost file with another error: each row keeps its own download's message.
        AppHarness.server.loseFile(104, 410)
        AppHarness.openLibrary(compose)
        val icons = { compose.onAllNodesWithTag("DocErrorIcon", useUnmergedTree = true) }
        AppHarness.waitShown(compose) { icons().fetchSemanticsNodes().size == 2 }
        assertEquals(listOf("A network error occurred: Not Found 404", "OK"), rowsError("VID-0103"))
        compose.onNodeWithText("OK").performClick()
        assertEquals(listOf("A network error occurred: Gone 410", "OK"), rowsError("FRM-0104"))
    }

    /** Taps the error icon on the line of the row with this document number; the texts of the dialog that opens. */
    private fun rowsError(number: String): List<String> {
        val line = compose.onNodeWithText(number).fetchSemanticsNode().boundsInRoot
        val icons = compose.onAllNodesWithTag("DocErrorIcon", useUnmergedTree = true)
        // One error icon on the row's line (that of its document number).
        val index = icons.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.center.y in line.top..line.bottom }
        icons[index].performClick()
        AppHarness.waitShown(compose) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty() }
        // The dialog shows the app's message for the download's error, stored with the failed status.
        return compose.onAllNodes(hasAnyAncestor(isDialog()), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }
    }
}
