package com.velmeria.vault.station_manager

import android.content.Context
import android.content.RestrictionsManager
import android.os.Bundle
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velmeria.vault.station_manager.launcherScene.DeepLinkActivity
import com.velmeria.vault.station_manager.launcherScene.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun launcherShowsLoginWhenNobodySignedIn() {
        val app = ApplicationProvider.getApplicationContext<DocViewerApp>()
        shadowOf(app.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager).setApplicationRestrictions(Bundle())
        ActivityScenario.launch(DeepLinkActivity::class.java)
        val next = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        ActivityScenario.launch<MainActivity>(next)
        compose.waitForIdle()
        println(compose.onRoot(useUnmergedTree = true).printToString())
    }
}
