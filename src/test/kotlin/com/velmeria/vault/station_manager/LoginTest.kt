package com.velmeria.vault.station_manager

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class LoginTest {
    @get:Rule val compose = createEmptyComposeRule(kotlinx.coroutines.test.StandardTestDispatcher())

    @Test
    fun signsIn() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        AppHarness.prepare()
        AppHarness.launch()
        compose.onNodeWithTag("UsernameField").performTextInput("operator@northplant.test")
        compose.onNodeWithTag("PasswordField").performTextInput("Station#2024")
        compose.onNodeWithTag("LoginButton", useUnmergedTree = false).performClick()
        Thread.sleep(5000)
        compose.waitForIdle()
        println(compose.onRoot(useUnmergedTree = true).printToString())
        println("REQUESTS " + AppHarness.server.requests)
    }
}
