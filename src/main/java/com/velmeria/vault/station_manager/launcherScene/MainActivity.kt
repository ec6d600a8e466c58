package com.velmeria.vault.station_manager.launcherScene

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentContainerView
import androidx.navigation.fragment.NavHostFragment
import com.velmeria.vault.station_manager.R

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
        }
    }

    companion object {
        const val COMING_FROM_SPLASH_KEY = "COMING_FROM_SPLASH_KEY"
    }
}
