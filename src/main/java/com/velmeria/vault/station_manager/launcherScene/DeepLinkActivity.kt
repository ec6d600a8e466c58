package com.velmeria.vault.station_manager.launcherScene

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log

import com.velmeria.vault.station_manager.DocViewerApp
import com.velmeria.vault.station_manager.DeepLinkRouter
import com.velmeria.vault.station_manager.helpers.LinkParser
import com.velmeria.vault.station_manager.helpers.FallbackLinks
import com.velmeria.vault.station_manager.objects.StationLookup
import com.velmeria.vault.station_manager.objects.VaultLookup
import com.velmeria.vault.station_manager.objects.AppServices
import com.velmeria.vault.station_manager.utils.ActivityNames

class DeepLinkActivity : Activity() {
    private fun relaunch(intent:Intent){
        intent.setClass(this, DeepLinkActivity::class.java)
        startActivity(intent)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        var intent = getIntent()
        val uri: Uri? = intent?.data
        val vault = VaultLookup.find(DocViewerApp.instance())
        // With no intent data, uri.toString() passes the text "null" to the parser.
        var t1 = LinkParser.parse(vault, uri.toString())
        // When another activity already sits under this one and the link doesn't parse, close
        // without routing and leave that screen showing.
        if (!isTaskRoot && t1 == null){
            Log.d("NavStack", "DeepLinkActivity::onCreate() finish self " + ActivityNames.describe(this))
            this.finish()
        }else {
            val vault = AppServices.auth().session()?.vault()
            val station = StationLookup.find(this)
            // Without a signed-in vault and a station, open the default link instead
            if (vault == null || station==null)
                t1 = FallbackLinks.defaultLink()
            Log.d(
                "NavStack",
                "DeepLinkActivity::onCreate() " + ActivityNames.describe(this) + " " + isTaskRoot + " " + (t1 ?: "null"))
            DeepLinkRouter.open(this, t1)
            // Finish after handing off so this activity never stays on the back stack.
            this.finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.d("NavStack", "DeepLinkActivity::onNewIntent() " + ActivityNames.describe(this))
        // Send the new intent back through a fresh onCreate so it is parsed and routed the same
        // way.
        this.relaunch(intent)
    }
}
