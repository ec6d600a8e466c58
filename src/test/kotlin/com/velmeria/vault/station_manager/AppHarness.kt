package com.velmeria.vault.station_manager

import android.content.Context
import android.content.Intent
import android.content.RestrictionsManager
import android.net.Uri
import android.os.Bundle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.vault.auth.AuthManagerHolder
import com.velmeria.vault.station_manager.launcherScene.DeepLinkActivity
import com.velmeria.vault.station_manager.launcherScene.MainActivity
import org.robolectric.Shadows.shadowOf
import vaultserver.VaultServer
import java.io.File

/**
 * Starts the app as a user does: the vault server stand-in runs on a free localhost port, the device
 * has an empty managed configuration, the app's login URL setting points at the server, and the
 * launcher (DeepLinkActivity) hands on to MainActivity.
 */
object AppHarness {
    val server: VaultServer by lazy { VaultServer(File("stubs/server/data")).start() }

    init {
        VaultServer.installTrust()
    }

    val app: DocViewerApp get() = ApplicationProvider.getApplicationContext()

    /** Prepares the device and the app's settings; call before the first launch of a test. */
    fun prepare() {
        shadowOf(app.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager)
            .setApplicationRestrictions(Bundle())
        AuthManagerHolder.getInstance().setLoginUrl(server.loginDns)
    }

    /** Opens the launcher, optionally with a link as its data, and follows it to MainActivity. */
    fun launch(link: String? = null): ActivityScenario<MainActivity> {
        ActivityScenario.launch<DeepLinkActivity>(
            Intent(app, DeepLinkActivity::class.java).setData(link?.let(Uri::parse)))
        return ActivityScenario.launch(shadowOf(app).nextStartedActivity)
    }
}
