package com.velmeria.vault.station_manager

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.performScrollToIndex
import androidx.core.os.bundleOf
import androidx.navigation.Navigation
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.documents3.LibraryViewModel
import app.cache.DocumentFieldBuilder
import app.cache.SupportingDocumentRelationship
import app.cache.VaultDocumentCache
import app.cache2.VaultDocument
import app.support2.VaultSessionFactory
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.objects.AppGlobals
import com.velmeria.vault.station_manager.objects.VaultStorage
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DocumentInfoTest {
    @get:Rule val compose = AppHarness.composeRule()

    private fun inModal(text: String) = hasText(text) and hasAnyAncestor(isDialog())

    private fun waitForModal(vararg texts: String) {
        try {
            AppHarness.waitShown(compose, 60_000) { texts.all { compose.onAllNodes(inModal(it)).fetchSemanticsNodes().isNotEmpty() } }
        } catch (e: Throwable) {
            dump()
            throw e
        }
    }

    private fun dump() = compose.onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach {
        println("SCREEN $it " + compose.onAllNodes(isRoot())[it].printToString(Int.MAX_VALUE))
    }

    /**
     * A library row's info icon opens the document's information as the server holds it; a supporting
     * document opens from there in the viewer, whose info button shows that document's information.
     */
    @Test
    fun infoIconShowsDocumentInformationAndOpensSupportingDocument() {
        AppHarness.openLibrary(compose)
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("DocInfoIcon").fetchSemanticsNodes().size == 4 }

        // Rows are sorted by name: the fourth is Torque Wrench Calibration, supported by the record form.
        compose.onAllNodesWithTag("DocInfoIcon")[3].performSemanticsAction(SemanticsActions.OnClick)
        waitForModal("Torque Wrench Calibration (v1.0)", "Document Number", "WI-0101", "Version", "1.0",
            "Effective Date", "2025-02-03", "Created", "2025-01-20T08:15:00.000Z", "Calibration Record Form (v2.1)")

        compose.onNode(inModal("Calibration Record Form (v2.1)")).performSemanticsAction(SemanticsActions.OnClick)
        // In the viewer, the info button is enabled once the document selector is ready.
        compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("DocInfoIcon") and isEnabled()).fetchSemanticsNodes().size == 1 }
        compose.onAllNodesWithTag("DocInfoIcon")[0].performClick()
        waitForModal("Calibration Record Form (v2.1)", "FRM-0104", "2024-06-18")
    }

    /**
     * The info screen, as the nav graph opens it with a document: its fields and supporting
     * documents, one of which opens in the viewer.
     */
    @Test
    fun infoScreenShowsFieldsAndOpensSupportingDocument() {
        val scenario = AppHarness.openLibrary(compose)
        // The station's first sync ends by updating its device record.
        compose.waitUntil(20_000) { AppHarness.server.requests.any { it.startsWith("PUT ") && it.endsWith("station_device__v") } }
        compose.waitForIdle()
        val torque = LibraryViewModel.getInstance().documents.value!!.first { it.name == "Torque Wrench Calibration" }
        scenario.onActivity {
            Navigation.findNavController(it, R.id.nav_host_fragment)
                .navigate(R.id.fragment_docinfo, bundleOf("VAULT_OBJECT_KEY" to torque.json.toString()))
        }
        compose.waitUntil(20_000) { compose.onAllNodesWithText("WI-0088").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Document Info").assertExists()
        val supporting = hasText("Calibration Record Form (v2.1)")
        compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("GENERAL"))).performScrollToIndex(1)
        AppHarness.waitShown(compose) { compose.onAllNodes(supporting).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(supporting).performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("DocInfoIcon") and isEnabled()).fetchSemanticsNodes().size == 1 }
        compose.onNodeWithText("Calibration Record Form").assertExists()
    }

    private fun document(vararg fields: Pair<String, Any>) =
        VaultDocument(JSONObject(fields.associate { (name, value) -> "document__vr.$name" to value }))

    /**
     * DocumentFieldBuilder: without a session the fixed rows (with the previous document number);
     * with the vault's field list the five default rows, then each enabled, queryable field used in
     * the document, valued from the document (booleans as Yes/No, lists joined); unfiltered, fields
     * without a use show too.
     */
    @Test
    fun fieldRowsFollowTheVaultFieldList() {
        AppHarness.prepare()
        val context = AppHarness.app
        val doc = document("document_number__v" to "WI-9", "status__v" to "Draft", "name__v" to "Gauge Check",
            "training_required__c" to true, "language__v" to JSONArray(listOf("English", "German")),
            "previous_document_number__c" to "WI-8")
        val defaults = listOf("Created", "Version", "Modified", "Status", "Owner")
        assertEquals(defaults + listOf("Title", "Document Number", "Lifecycle", "Classification", "Previous Document Number"),
            DocumentFieldBuilder.buildDocumentFields(AppGlobals, context, doc, false, true).map { it.first })

        VaultStorage.saveVault(runBlocking { AppGlobals.authService.login("operator@northplant.test", "Station#2024") }.currentVault!!, context)
        val used = """"used_in": [{"key": "base_document__v", "type": "TYPE"}]"""
        AppGlobals.documentStore.saveDocumentFields(JSONArray("""[
            {"name": "document_number__v", "label": "Number", "isQueryable": true, "disabled": false, $used},
            {"name": "title__v", "label": "Off", "isQueryable": true, "disabled": true, $used},
            {"name": "title__v", "label": "Hidden", "isQueryable": false, "disabled": false, $used},
            {"name": "title__v", "label": "No flag", "disabled": false, $used},
            {"name": "training_required__c", "label": "Training", "isQueryable": true, "disabled": false, $used},
            {"name": "language__v", "label": "Language", "isQueryable": true, "disabled": false, $used},
            {"name": "pages__v", "label": "Unused", "isQueryable": true, "disabled": false}]"""),
            VaultSessionFactory.createSession(AppGlobals, context)!!)
        val rows = DocumentFieldBuilder.buildDocumentFields(AppGlobals, context, doc, false, true)
        assertEquals(defaults, rows.take(5).map { it.first })
        assertEquals(listOf("Number" to "WI-9", "Training" to "Yes", "Language" to "English, German"), rows.drop(5))
        assertEquals("Unused", DocumentFieldBuilder.buildDocumentFields(AppGlobals, context, doc, false, false).last().first)
    }

    /**
     * Supporting-document lookup: a relationship applies to the current version, or to every version
     * when it names none; a versioned target must be held in that version, an unversioned one takes
     * the latest held version, and a half-versioned one gives nothing.
     */
    @Test
    fun supportingDocumentsFollowTheRelationshipVersions() {
        val cache = VaultDocumentCache.createJsonCache(Vault(1001, "North Plant Quality", "https://vault.test/api"), AppHarness.app)
        fun doc(id: Int, major: Int, minor: Int) =
            document("id" to id, "major_version_number__v" to major, "minor_version_number__v" to minor)
        fun rel(major: Int?, minor: Int?, target: Int, targetMajor: Int?, targetMinor: Int?) =
            SupportingDocumentRelationship(1, major, minor, target, targetMajor, targetMinor)
        val held = arrayOf(doc(5, 1, 0), doc(5, 3, 0), doc(6, 1, 0), doc(7, 1, 0))
        val found = cache.findSupportingDocuments(held, listOf(
            rel(null, null, 5, null, null), rel(2, 1, 6, 1, 0), rel(2, 0, 7, 1, 0), rel(2, 1, 5, 2, 0), rel(2, 1, 7, 1, null),
        ), doc(1, 2, 1))
        assertEquals(listOf("5 v3.0", "6 v1.0"), found.map { "${it.vaultDocumentId} v${it.versionLabel}" })
    }
}
