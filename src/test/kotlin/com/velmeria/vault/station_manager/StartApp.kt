package com.velmeria.vault.station_manager

import android.content.Context
import android.content.RestrictionsManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velmeria.vault.station_manager.launcherScene.DeepLinkActivity
import com.velmeria.vault.station_manager.launcherScene.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (see README): starts the app from its launcher, optionally with a link as the
 * launcher's data (-Dlink=...), prints the texts of the screen that shows and saves it as target/start.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<DocViewerApp>()
        shadowOf(app.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager).setApplicationRestrictions(Bundle())
        val link = System.getProperty("link")?.takeIf { it.isNotBlank() }?.let(Uri::parse)
        ActivityScenario.launch<DeepLinkActivity>(
            android.content.Intent(app, DeepLinkActivity::class.java).setData(link))
        val scenario = ActivityScenario.launch<MainActivity>(shadowOf(app).nextStartedActivity)
        compose.waitForIdle()
        println(compose.onRoot(useUnmergedTree = true).printToString())
        val png = File("target/start.png")
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screen saved to ${png.absolutePath}")
    }
}
