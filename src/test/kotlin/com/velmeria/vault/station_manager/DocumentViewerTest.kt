package com.velmeria.vault.station_manager

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.test.core.app.ActivityScenario
import com.pspdfkit.ui.PdfFragment
import com.velmeria.vault.station_manager.launcherScene.MainActivity
import com.velmeria.vault.station_manager.pdfViewerScene.PDFViewer
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.attrs.EventAttributes
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.objects.AppGlobals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import norberex.DocumentLinkHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import pdf.document.PdfDocumentController

/** The app started as a user starts it, up to the station's library, with the viewer's helpers. */
abstract class ViewerSession {
    @get:Rule val compose = AppHarness.composeRule()

    protected lateinit var screen: ActivityScenario<MainActivity>

    @After
    fun closeScreen() {
        if (!::screen.isInitialized) return
        // The viewer is left first, so that its view models' background loads (which read the
        // running activity) end before the activity does.
        leaveViewer()
        screen.close()
        // The recents popup's dismissal, which closing schedules on the test clock, runs here and
        // not at the start of the next test, where nothing would apply its state write.
        compose.waitForIdle()
    }

    /** Signs in, picks the station and waits for its synced library (the sync fetches the renditions). */
    protected fun openLibrary() {
        screen = AppHarness.openLibrary(compose)
    }

    /** Taps the document in the library, once its row takes taps, and waits until the viewer's tab selector is ready. */
    protected fun openDocument(name: String) {
        AppHarness.tapRow(compose, name)
        compose.waitUntil(60_000) { compose.onAllNodes(hasTestTag("MultiTabIcon") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun fragments(): List<Fragment> {
        fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }
        var list = emptyList<Fragment>()
        screen.onActivity { list = all((it as FragmentActivity).supportFragmentManager) }
        return list
    }

    /** The page label of the PDF viewer, once it is the only one and its document is shown. */
    protected fun pageLabel(): String {
        val viewer = fragments().filterIsInstance<PDFViewer>().singleOrNull()?.view ?: return ""
        if (viewer.findViewById<View>(R.id.loadingFrame)?.visibility != View.GONE) return ""
        return viewer.findViewById<TextView>(R.id.currentPage)?.text?.toString() ?: ""
    }

    /** Waits for the label, letting the main thread's clock run (the viewer marks a restored page ready after a delay). */
    protected fun waitForPage(label: String) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        pageLabel() == label
    }

    /** Presses back in the viewer; with several tabs open, confirms the alert that leaving closes them. */
    protected fun leaveViewer() {
        screen.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
        compose.waitUntil(15_000) { shown("All Documents") || shown("Close open documents?") }
        if (shown("Close open documents?")) compose.onNodeWithText("OK").performClick()
        waitForText("All Documents")
    }

    protected fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Taps the PDF page, once drawn, at a point given in PDF points (page 612 x 792, shown at the view's width). */
    @OptIn(ExperimentalComposeUiApi::class)
    protected fun tapPage(x: Float, y: Float) {
        val page = (fragments().filterIsInstance<PdfFragment>().single().requireView() as ViewGroup).getChildAt(0)
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Compose lays out the views it hosts in its own pass, which the looper's clock alone doesn't run for a view added later.
            generateSequence(page.parent) { it.parent }.filterIsInstance<ViewRootForTest>().forEach { it.measureAndLayoutForTest() }
            page.width > 0
        }
        val scale = page.width / 612f
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            page.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * scale, (792 - y) * scale, 0))
        }
    }
}

@RunWith(AndroidJUnit4::class)
class DocumentViewerTest : ViewerSession() {
    @Test
    fun opensPdfSearchesFollowsLinkAndRestoresPage() {
        openLibrary()
        openDocument("Torque Wrench Calibration")
        waitForPage("Page 1 of 2")

        // The link on page 1 opens Line Clearance Checklist on its page 2, in a second tab.
        tapPage(200f, 402f)
        waitForText("Line Clearance Checklist")
        waitForPage("Page 2 of 2")
        compose.onAllNodesWithText("Torque Wrench Calibration", substring = true)[0].performClick()
        waitForPage("Page 1 of 2")

        // A word of page 2: one hit, and the view moves to its page.
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("DocSearchIcon").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("DocSearchIcon").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("DocumentSearchInput").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("DocumentSearchInput").performTextInput("reading")
        compose.onNodeWithTag("DocumentSearchInput").performImeAction()
        waitForText("1/1")
        waitForPage("Page 2 of 2")
        // With the hit found, the arrows beside its count, to the previous and next hit, are enabled.
        val count = compose.onNodeWithText("1/1", substring = true).fetchSemanticsNode().boundsInRoot
        val arrows = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .filter { it.boundsInRoot.left >= count.right && it.boundsInRoot.center.y in count.top..count.bottom }
        assertEquals(listOf(false, false), arrows.map { SemanticsProperties.Disabled in it.config })

        // Leaving, confirmed, closes both tabs; the document opens again on the page it was left at,
        // and the recents list holds the other document opened.
        screen.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitForText("Close open documents?")
        compose.onNodeWithText("OK").performClick()
        waitForText("All Documents")
        openDocument("Torque Wrench Calibration")
        waitForPage("Page 2 of 2")
        compose.onNodeWithTag("DocRecentIcon").performClick()
        waitForText("Recents")
        compose.onNodeWithText("Line Clearance Checklist", substring = true).assertIsDisplayed()
    }

    /** The selector's search lists the documents that match. */
    @Test
    fun selectorSearchesTheDocuments() {
        openLibrary()
        openDocument("Torque Wrench Calibration")
        compose.onNodeWithTag("MultiTabIcon").performClick()
        waitForText("Open New Tabs")
        // The search icon has no description: it is the dialog's button left of the sort icon.
        val sort = compose.onNodeWithContentDescription("DocSelectorSort").fetchSemanticsNode().boundsInRoot
        val search = compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog())).fetchSemanticsNodes()
            .single { it.boundsInRoot.right <= sort.left && it.boundsInRoot.center.y in sort.top..sort.bottom }.id
        compose.onNode(SemanticsMatcher("search icon") { it.id == search }).performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("calib")
        // The search waits out its debounce on the main thread's clock.
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.onAllNodesWithText("Line Clearance Checklist", substring = true).fetchSemanticsNodes().isEmpty()
        }
        waitForText("Calibration Record Form")
    }

    @Test
    fun selectorOpensTabsUpToTheLimit() {
        val added = (1..7).map { "Work Instruction $it" }
        added.forEach { AppHarness.server.addDocument("0ST000000000101", it, "WI-09" + it.last()) }
        openLibrary()
        openDocument("Torque Wrench Calibration")
        compose.onNodeWithTag("MultiTabIcon").performClick()
        waitForText("Open New Tabs")

        // Torque Wrench Calibration's tab (row 3 of the A-Z list) and nine more make ten; the eleventh is refused.
        val names = listOf("Calibration Record Form", "Line Clearance Checklist", "Safety Glove Fitting", "Torque Wrench Calibration") + added
        for ((index, name) in names.withIndex().filter { it.index != 3 }) {
            compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToIndex(index)
            compose.onNodeWithText(name, substring = true).performClick()
        }
        waitForText("You can open up to 10 documents at a time.")
        compose.onNodeWithTag("LibraryTab3").assertTextContains("(10)", substring = true)
        // The ten open as tabs, the last one chosen shown.
        compose.onNodeWithTag("OpenNewTabsBtn").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("OpenNewTabsBtn").fetchSemanticsNodes().isEmpty() }
        waitForText("Work Instruction 6")
    }
}

@RunWith(AndroidJUnit4::class)
class DocumentViewerRulesTest {
    /** A link inside a PDF is a vault link only on the vault's host; its fragment names the document and page. */
    @Test
    fun embeddedLinkNamesDocumentVersionAndPage() {
        val handler = DocumentLinkHandler(Vault(1001, "North Plant Quality", "https://vault.example.test/api"),
            CoroutineScope(Dispatchers.Unconfined)) {}
        val info = handler.parseUriInfo("https://vault.example.test/ui/#doc_info/102/1/0?anQS=page2")!!
        assertEquals(listOf(102, 1, 0), listOf(info.documentID, info.major, info.minor))
        assertEquals("2", info.pageNumber)
        val unversioned = handler.parseUriInfo("https://vault.example.test/ui/#doc_info/102?anQS=pageX")!!
        assertEquals(listOf(-1, -1), listOf(unversioned.major, unversioned.minor))
        assertEquals("0", unversioned.pageNumber)
        assertFalse(handler.isVaultLink("https://elsewhere.example.test/ui/#doc_info/102/1/0"))
        assertNull(handler.parseUriInfo("https://vault.example.test/ui/#doc_info/abc/1/0"))
    }

    /** Start pages are one-based and shown zero-based; a page past the end is refused; links may not restore another page. */
    @Test
    fun startPageRules() {
        val controller = PdfDocumentController(AppGlobals.docLastStateManager, AppGlobals.recentVaultObjects)
        controller.currentPage = 2
        assertEquals(1, controller.currentPage)
        controller.currentPage = 0
        assertEquals(0, controller.currentPage)
        assertNull(controller.checkPageNumber("2", 2))
        assertNotNull(controller.checkPageNumber("3", 2))
        assertNotNull(controller.checkPageNumber("-1", 2))
        assertNotNull(controller.checkPageNumber("two", 2))
        assertTrue(controller.shouldAllowPage(2))
        controller.linkKind = EventAttributes.EMBEDDED_LINK
        assertTrue(controller.shouldAllowPage(0))
        assertFalse(controller.shouldAllowPage(2))
    }
}
