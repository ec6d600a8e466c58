package com.velmeria.vault.station_manager.launcherScene

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed
import androidx.navigation.fragment.NavHostFragment
import app.cache.DeepLinkError
import app.cache.DeepLinkParser
import app.cache.DeepLinkRouter
import app.cache.NavigationRouter
import com.velmeria.vault.station_manager.NavHistory
import com.velmeria.vault.station_manager.R
import com.velmeria.vault.station_manager.objects.StationStorage
import com.velmeria.vault.station_manager.objects.VaultStorage
import kotlinx.coroutines.launch

/**
 * Hosts the station navigation graph (kept in res/xml, as Debian's aapt has no navigation type).
 * DeepLinkActivity hands the launch intent (and its link) on to it, and the graph's fragments
 * read the link from the intent.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FragmentContainerView(this).apply { id = R.id.nav_host_fragment }
        setContentView(container)
        if (savedInstanceState == null) {
            val host = NavHostFragment.create(R.xml.station_nav_graph)
            supportFragmentManager.beginTransaction()
                .replace(R.id.nav_host_fragment, host)
                .setPrimaryNavigationFragment(host)
                .commitNow()
            routeLink(host)
        }
    }

    /**
     * With a vault and a station stored, the launcher's link opens its document or listing, or
     * the library with the link's error; otherwise the login and library screens handle it.
     */
    private fun routeLink(host: NavHostFragment) {
        val vault = VaultStorage.loadVault(this) ?: return
        val station = StationStorage.loadStation(this) ?: return
        val (info, title, message) = DeepLinkParser.resolveLink(vault, vault, station, intent?.data, this)
        if (info == null) return
        // Routed here, so the login screen does not find the link again after a later sign-in.
        intent?.data = null
        lifecycleScope.launch {
            // The router reads the current activity, which is set once this one has resumed.
            withResumed {}
            if (info.error != DeepLinkError.NoError) {
                NavHistory.setStationGraph(host.navController, this@MainActivity, vault, station, message, title, true)
            } else {
                NavigationRouter.route(DeepLinkRouter.routeAsync(info, vault, station), host.navController)
            }
        }
    }

    companion object {
        const val COMING_FROM_SPLASH_KEY = "COMING_FROM_SPLASH_KEY"
    }
}
