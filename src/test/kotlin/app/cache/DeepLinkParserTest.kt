package app.cache

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.cache.DeepLinkError.*
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.objects.VaultStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DeepLinkParserTest {
    private val vault = Vault(1001, "North", "https://north.test")
    private fun doc(query: String) = DeepLinkParser.parseDeepLink(vault, "vaultstationmanager://open-document?$query")!!
    private fun message(info: DeepLinkInfo?, e: DeepLinkError) = DeepLinkParser.getErrorMessage(info, e)

    @Test
    fun documentLinkRules() {
        doc("vaultid=1001&docid=7&major=2&minor=1&page=3").let {
            assertEquals(NoError, it.error)
            assertEquals(listOf(7, 2, 1), listOf(it.uriInfo.documentID, it.uriInfo.major, it.uriInfo.minor))
            assertEquals("3", it.uriInfo.pageNumber)
            assertEquals(LinkType.Document, it.linkType)
        }
        assertEquals(NoError, doc("VaultID=1001&DocID=7").error)
        assertEquals(NoVaultId, doc("docid=7").error)
        assertEquals(IncorrectVault, doc("vaultid=1002&docid=7").error)
        assertEquals(NoVaultId, DeepLinkParser.parseDeepLink(null, "vaultstationmanager://open-document?docid=7")!!.error)
        assertEquals(NoDocID, doc("vaultid=1001&major=1&minor=0").error)
        assertEquals(MinorMissing, doc("vaultid=1001&docid=7&major=1").error)
        assertEquals(MajorMissing, doc("vaultid=1001&docid=7&minor=2").error)
        assertNull(DeepLinkParser.parseDeepLink(vault, "https://north.test/open-document?vaultid=1001&docid=7"))
    }

    @Test
    fun listingAndSignedOutLinks() {
        DeepLinkParser.parseDeepLink(vault,
            "vaultstationmanager://open-document-listing?vaultid=1001&category=Safety&category=&category=Forms")!!.let {
            assertEquals(NoError, it.error)
            assertEquals(LinkType.DocumentListing, it.linkType)
            assertEquals(listOf("Safety", "Forms"), it.categoryList)
        }
        val link = Uri.parse("vaultstationmanager://open-document?vaultid=1001&docid=7")
        val (info, title, text) = DeepLinkParser.resolveLink(vault, null, null, link, ApplicationProvider.getApplicationContext())
        assertEquals(NotLoggedIn, info!!.error)
        assertEquals("Station Manager", title)
        assertEquals(message(null, NotLoggedIn), text)
        assertEquals(Triple(null, null, null), DeepLinkParser.resolveLink(vault, vault, null, Uri.parse("https://x.test/"), ApplicationProvider.getApplicationContext()))
    }

    @Test
    fun errorMessagesNameTheProblem() {
        val info = doc("vaultid=1002&docid=7&major=2&minor=1")
        VaultStorage.saveVault(vault, ApplicationProvider.getApplicationContext())
        assertEquals("The link is for vault 1002, but you are signed in to vault 1001.", message(info, IncorrectVault))
        assertEquals("The link has a minor version but no major version.", message(info, MajorMissing))
        assertEquals("The link has a major version but no minor version.", message(info, MinorMissing))
        assertEquals("Version 2.1 of document 7 is not available on this station.", message(info, DocNotFound))
        assertEquals("Page 12 is past the end of the document, which has 10 pages.",
            DeepLinkParser.getErrorMessage(null, PageNumberTooBig, "12", 10))
        assertEquals("The start time 90 is past the end of the video, which is 60 seconds long.",
            DeepLinkParser.getErrorMessage(null, InvalidTimeNumber, timeNumberStr = "90", theWrongTimeNumber = 60))
        assertEquals("A link can select at most 5 categories.",
            DeepLinkParser.getErrorMessage(null, MaxCategoriesExceeded, theCategoryCount = 5))
        assertEquals("", message(info, NoError))
    }
}
