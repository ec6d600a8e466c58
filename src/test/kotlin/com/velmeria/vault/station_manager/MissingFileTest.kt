package com.velmeria.vault.station_manager

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onFirst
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
        AppHarness.openLibrary(compose)
        val icons = { compose.onAllNodesWithTag("DocErrorIcon", useUnmergedTree = true) }
        AppHarness.waitShown(compose) { icons().fetchSemanticsNodes().isNotEmpty() }
        // One error icon, on the line of the video's row (its document number).
        val icon = icons().fetchSemanticsNodes().single().boundsInRoot
        val number = compose.onNodeWithText("VID-0103").fetchSemanticsNode().boundsInRoot
        assert(icon.center.y in number.top..number.bottom) { "$icon $number" }

        icons().onFirst().performClick()
        AppHarness.waitShown(compose) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty() }
        // The dialog shows the app's message for the download's error, stored with the failed status.
        val texts = compose.onAllNodes(hasAnyAncestor(isDialog()), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }
        assertEquals(listOf("A network error occurred: Not Found 404", "OK"), texts)
    }
}
