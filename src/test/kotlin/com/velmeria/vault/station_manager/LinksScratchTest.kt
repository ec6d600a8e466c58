package com.velmeria.vault.station_manager

import androidx.navigation.fragment.NavHostFragment
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velmeria.vault.station_manager.objects.AppGlobals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LinksScratchTest {
    @get:Rule val compose = AppHarness.composeRule()

    @Test
    fun scratch() {
        AppHarness.openLibrary(compose)
        val vault = com.velmeria.vault.station_manager.objects.VaultStorage.loadVault(AppHarness.app)!!
        kotlinx.coroutines.runBlocking(kotlinx.coroutines.Dispatchers.IO) {
            val docs = app.cache.VaultDocumentCache.createJsonCache(vault, AppHarness.app).fetchDocumentsByIds(arrayListOf(101, 103)).entries!!
            docs.forEach { d ->
                val r = app.cache.VaultCacheImpl.create(vault, AppHarness.app).downloadFile(AppGlobals.cacheProvider, vault, d, d.renditionType ?: "viewable_rendition__v", AppHarness.app)
                println("LNK download " + d.documentId + " " + d.renditionType + " " + r)
            }
        }
        for (link in listOf("vaultstationmanager://open-document?docid=101&vaultid=1001&major=1&minor=0", "vaultstationmanager://open-document?docid=103&vaultid=1001&time=-5")) {
            val sc = AppHarness.launch(link)
            var dest: Any? = null
            try {
                AppHarness.waitShown(compose, 40_000) {
                    sc.onActivity { dest = (it.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController.currentBackStackEntry?.let { e -> e.destination.id == R.id.viewerView } }
                    dest == true
                }
                AppHarness.waitShown(compose, 20_000) { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true }
            } catch (e: Throwable) { println("LNK fail " + link + " " + e) }
            println("LNK " + link + " viewer=" + dest + " dialog=" + org.robolectric.shadows.ShadowDialog.getLatestDialog()?.findViewById<android.widget.TextView>(android.R.id.message)?.text)
        }
    }
}
