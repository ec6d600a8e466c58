/*
 * Tests deep-link parsing and its error messages, then time-of-day parsing, duration formatting
 * and the text shown for cache field values. Links are parsed against vault 1001: doc prefixes the
 * open-document scheme to a query string, and message asks the parser for an error's text.
 */
package app.cache

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.cache.DeepLinkError.*
import app.cache2.VaultDocument
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.objects.VaultStorage
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import java.time.Instant
import java.util.Date

@RunWith(AndroidJUnit4::class)
class CacheRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * The signed-in vault; a link that names any other vault id gives IncorrectVault.
     */
    private val vault = Vault(1001, "North", "https://north.test")
    /**
     * The !! makes a test fail at once if parseDeepLink returns null for a link.
     */
    private fun doc(query: String, v: Vault? = vault) = DeepLinkParser.parseDeepLink(v, "vaultstationmanager://open-document?$query")!!
    private fun message(e: DeepLinkError, info: DeepLinkInfo? = null) = DeepLinkParser.getErrorMessage(info, e)
    /**
     * Builds a Date from an ISO instant given in UTC.
     */
    private fun gmt(s: String) = Date.from(Instant.parse(s))

    @Test
    fun documentLinkRules() {
        doc("vaultid=1001&docid=7&major=2&minor=1&page=3").let {
            assertEquals(NoError, it.error)
            // The page number stays a String, while the id and versions are Ints.
            assertEquals(listOf(7, 2, 1, "3"), listOf(it.uriInfo.documentID, it.uriInfo.major, it.uriInfo.minor, it.uriInfo.pageNumber))
        }
        // Parameter names match whatever their case.
        assertEquals(NoError, doc("VaultID=1001&DocID=7").error)
        assertEquals(NoVaultId, doc("docid=7").error)
        // A missing vault id gives NoVaultId even when no vault is passed.
        assertEquals(NoVaultId, doc("docid=7", null).error)
        assertEquals(IncorrectVault, doc("vaultid=1002&docid=7").error)
        assertEquals(NoDocID, doc("vaultid=1001&major=1&minor=0").error)
        // A version needs both parts: major alone gives MinorMissing, and minor alone gives
        // MajorMissing.
        assertEquals(MinorMissing, doc("vaultid=1001&docid=7&major=1").error)
        assertEquals(MajorMissing, doc("vaultid=1001&docid=7&minor=2").error)
    }

    @Test
    fun listingAndSignedOutLinks() {
        DeepLinkParser.parseDeepLink(vault,
            "vaultstationmanager://open-document-listing?vaultid=1001&category=Safety&category=&category=Forms")!!.let {
            assertEquals(NoError to LinkType.DocumentListing, it.error to it.linkType)
            // The empty category value is dropped, and the remaining categories keep their order.
            assertEquals(listOf("Safety", "Forms"), it.categoryList)
        }
        val link = Uri.parse("vaultstationmanager://open-document?vaultid=1001&docid=7")
        // With the two null arguments, resolveLink gives NotLoggedIn, the title "Station Manager"
        // and the same text that getErrorMessage returns.
        val (info, title, text) = DeepLinkParser.resolveLink(vault, null, null, link, ctx)
        assertEquals(Triple(NotLoggedIn, "Station Manager", message(NotLoggedIn)), Triple(info!!.error, title, text))
    }

    @Test
    fun linkErrorMessagesNameTheProblem() {
        val info = doc("vaultid=1002&docid=7&major=2&minor=1")
        // Saves the vault before building the messages that name the signed-in vault.
        VaultStorage.saveVault(vault, ctx)
        assertEquals("The link is for vault 1002, but you are signed in to vault 1001.", message(IncorrectVault, info))
        assertEquals("The link has a minor version but no major version.", message(MajorMissing))
        assertEquals("The link has a major version but no minor version.", message(MinorMissing))
        // DocNotFound takes document 7 and version 2.1 from the parsed link info.
        assertEquals("Version 2.1 of document 7 is not available on this station.", message(DocNotFound, info))
        assertEquals("Page 12 is past the end of the document, which has 10 pages.",
            DeepLinkParser.getErrorMessage(null, PageNumberTooBig, "12", 10))
        assertEquals("A link can select at most 5 categories.", DeepLinkParser.getErrorMessage(null, MaxCategoriesExceeded, theCategoryCount = 5))
    }

    @Test
    fun timeOfDayDurationAndFieldValues() {
        // Single-digit hours and minutes are accepted: "7:5" gives 7 to 5.
        assertEquals(7 to 5, DateTimeUtils.parseTimeOfDay("7:5"))
        // Hours must be 0 to 23 and minutes 0 to 59, with no trailing text; each bad input gives
        // null.
        for (bad in listOf("24:00", "10:60", "10:00x")) assertNull(bad, DateTimeUtils.parseTimeOfDay(bad))
        val now = gmt("2024-03-10T08:30:00Z")
        // A time later than now is expected on the previous day: 10:00 after 08:30 gives 9 March,
        // while 07:00 stays on 10 March.
        assertEquals(gmt("2024-03-09T10:00:00Z"), DateTimeUtils.applyTimeOfDay("10:00", now))
        assertEquals(gmt("2024-03-10T07:00:00Z"), DateTimeUtils.applyTimeOfDay("07:00", now))
        // 125 minutes is expected as "2 hours", so the leftover minutes are not shown.
        assertEquals(listOf("45 minutes", "1 hour", "2 hours"), listOf(45, 60, 125).map { DateTimeUtils.formatDuration(it, ctx) })
        val doc = VaultDocument(JSONObject("""{"s":"Pump","i":4,"d":2.5,"t":true,"f":false,"a":["A",3,"B"],"o":{"x":1}}"""))
        // Booleans show as Yes or No, and arrays keep only their strings, joined by ", ". Objects
        // and missing fields give an empty string.
        assertEquals(listOf("Pump", "4", "2.5", "Yes", "No", "A, B", "", ""),
            listOf("s", "i", "d", "t", "f", "a", "o", "none").map { CacheFieldDefinitions.getFieldValueAsString(ctx, doc, it) })
    }
}
