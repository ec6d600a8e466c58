package com.velmeria.vault.station_manager

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (see README): starts the vault server stand-in and the app from its launcher,
 * optionally with a link as the launcher's data (-Dlink=...), prints the texts of the screen that
 * shows and saves it as target/start.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        AppHarness.prepare()
        println("Vault server stand-in at ${AppHarness.server.baseUrl}")
        val scenario = AppHarness.launch(System.getProperty("link")?.takeIf { it.isNotBlank() })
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
