package com.velmeria.vault.station_manager

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import galnotro.GalnoTro
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

@RunWith(AndroidJUnit4::class)
class LoggingTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun explore() {
        AppHarness.prepare()
        AppHarness.launch()
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("UsernameField", true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("UsernameField", true).performTextInput("operator@northplant.test")
        compose.onNodeWithTag("PasswordField", true).performTextInput("Station#2024")
        compose.onAllNodesWithTag("LoginButton", true)[0].performSemanticsAction(SemanticsActions.OnClick)
        try {
            compose.waitUntil(20_000) { AppHarness.server.uploadedLogs.isNotEmpty() }
        } catch (e: Throwable) { println("NO UPLOAD: $e") }
        runCatching { println(compose.onRoot(useUnmergedTree = true).printToString()) }.onFailure { println("PRINT FAIL $it") }
        println("LOGPATH " + GalnoTro.getLogPath() + " exists=" + File(GalnoTro.getLogPath()).exists())
        File(GalnoTro.getLogPath()).listFiles()?.forEach { println("FILE ${it.name} ${it.length()} " + it.readText().take(300)) }
        println("UPLOADED " + AppHarness.server.uploadedLogs.size + " " + AppHarness.server.uploadedLogs.take(5))
        println("REQUESTS " + AppHarness.server.requests.toString().take(2000))
        println("DEBUGGABLE " + (AppHarness.app.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE))
    }

    @Test
    fun diag() {
        AppHarness.prepare()
        AppHarness.app.applicationInfo.flags = AppHarness.app.applicationInfo.flags or android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE
        AppHarness.launch()
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("UsernameField", true).fetchSemanticsNodes().isNotEmpty() }
        GalnoTro.logInfo("marker line for diagnostics")
        compose.onNodeWithTag("UsernameField", true).performTextInput("diagnostics")
        compose.onNodeWithTag("PasswordField", true).performTextInput("x")
        compose.onAllNodesWithTag("LoginButton", true)[0].performSemanticsAction(SemanticsActions.OnClick)
        var started: android.content.Intent? = null
        compose.waitUntil(10_000) { started = org.robolectric.Shadows.shadowOf(AppHarness.app).nextStartedActivity; started != null }
        println("STARTED $started ${started!!.extras}")
        val inner = started!!.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!
        val uri = inner.getParcelableExtra<android.net.Uri>(android.content.Intent.EXTRA_STREAM)!!
        println("URI $uri")
        println("TEXT " + AppHarness.app.contentResolver.openInputStream(uri)!!.readBytes().toString(Charsets.UTF_8).take(1000))
    }
}
