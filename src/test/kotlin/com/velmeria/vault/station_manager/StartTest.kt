/*
 * Launches the app from its launcher with nobody signed in and checks that the login screen
 * appears, asserting the nodes tagged UsernameField and PasswordField and the "Log In" text. As in
 * the other tests here, AppHarness.prepare runs before AppHarness.launch.
 */
package com.velmeria.vault.station_manager

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun launcherShowsLoginWhenNobodySignedIn() {
        AppHarness.prepare()
        AppHarness.launch()
        compose.onNodeWithTag("UsernameField").assertIsDisplayed()
        compose.onNodeWithTag("PasswordField").assertIsDisplayed()
        compose.onNodeWithText("Log In").assertIsDisplayed()
    }
}
