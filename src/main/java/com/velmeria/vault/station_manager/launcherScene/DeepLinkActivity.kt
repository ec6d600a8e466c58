/*
 * Routes an incoming link. onCreate parses the intent's URI against the stored vault, and if
 * parsing yields nothing while this activity is not the task root, it just finishes. Otherwise it
 * starts MainActivity with the same URI and finishes itself. onNewIntent starts this class again
 * with the later intent.
 */
package com.velmeria.vault.station_manager.launcherScene

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log

import com.velmeria.vault.station_manager.DocViewerApp
import app.cache.DeepLinkParser
import com.velmeria.vault.station_manager.objects.StationStorage
import com.velmeria.vault.station_manager.objects.VaultStorage
import com.velmeria.vault.station_manager.utils.ActivityNames

class DeepLinkActivity : Activity() {
    private fun relaunch(intent:Intent){
        // setClass retargets the received intent, keeping its data and extras, so the new launch
        // goes through onCreate with the same link.
        intent.setClass(this, DeepLinkActivity::class.java)
        startActivity(intent)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        var intent = getIntent()
        val uri: Uri? = intent?.data
        val vault = VaultStorage.loadVault(DocViewerApp.context)
        // t1 is null when the intent has no URI, because let runs only on a non-null value.
        var t1 = uri?.let { DeepLinkParser.parseDeepLink(vault, it.toString()) }
        // A failed parse still continues when this is the task root, so a plain launch still
        // reaches MainActivity.
        if (!isTaskRoot && t1 == null){
            Log.d("NavStack", "DeepLinkActivity::onCreate() finish self " + ActivityNames.describe(this))
            this.finish()
        }else {
            val vault = VaultStorage.loadVault(this)
            val station = StationStorage.loadStation(this)
            // Without a signed-in vault and a station, open the default link instead
            if (vault == null || station==null)
                t1 = DeepLinkParser.notLoggedInLinkInfo()
            Log.d(
                "NavStack",
                "DeepLinkActivity::onCreate() " + ActivityNames.describe(this) + " " + isTaskRoot + " " + (t1 ?: "null"))
            // MainActivity's fragments read the link from the intent it is started with.
            startActivity(Intent(this, MainActivity::class.java).setData(uri))
            this.finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.d("NavStack", "DeepLinkActivity::onNewIntent() " + ActivityNames.describe(this))
        this.relaunch(intent)
    }
}
