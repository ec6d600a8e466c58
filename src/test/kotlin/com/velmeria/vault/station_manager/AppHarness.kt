package com.velmeria.vault.station_manager

import android.content.Context
import android.content.Intent
import android.content.RestrictionsManager
import android.net.Uri
import android.os.Bundle
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.cache.PreferenceStore
import app.documents3.LibraryViewModel
import app.session.AppConfig
import app.vault.core.VaultCore
import app.vault.auth.AuthManagerHolder
import client.VaultClient
import com.velmeria.vault.station_manager.launcherScene.DeepLinkActivity
import com.velmeria.vault.station_manager.ims.Cache.VaultCache
import com.velmeria.vault.station_manager.launcherScene.MainActivity
import com.velmeria.vault.station_manager.objects.AppGlobals
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import vaultserver.VaultServer
import kotlinx.coroutines.test.StandardTestDispatcher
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
        PreferenceStore.init(app)
        restartProcess()
        AuthManagerHolder.getInstance().setLoginUrl(server.loginDns)
    }

    /**
     * What a new process does for the vault client, made once per JVM: it is set up again on this
     * test's app and reads the stored session anew (prepare() calls it, so each test starts with
     * this test's empty storage instead of the session of a test before). The encrypted caches'
     * open databases go too (a test before may have left one locked), and the app's globals are made
     * anew on this test's app, as in a new process.
     */
    fun restartProcess() {
        // Swapped in one step: background work that a test before left running may still ask it.
        VaultClient::class.java.getDeclaredField("module").apply { isAccessible = true }
            .set(null, VaultCore(app, AppConfig.Builder().apply { applicationId = app.packageName }.build()))
        listOf("dbs", "caches").forEach {
            VaultCache::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, mutableMapOf<String, Any>())
        }
        // The app's globals hold the context, database and API client of the process that made them,
        // and the library's one LibraryViewModel holds those globals.
        if (AppGlobals.context !== app) listOf(AppGlobals::class.java, LibraryViewModel::class.java)
            .forEach(org.robolectric.internal.bytecode.RobolectricInternals::performStaticInitialization)
    }

    /**
     * Does what the system does with the services the app asked to start (Robolectric only records
     * them): creates each one and hands it its start command. Call it while waiting on the screen.
     */
    fun runStartedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<android.app.Service>
            org.robolectric.Robolectric.buildService(type, intent).create().startCommand(0, 1)
        }
    }

    /** Opens the launcher, optionally with a link as its data, and follows it to MainActivity. */
    fun launch(link: String? = null): ActivityScenario<MainActivity> {
        launched += ActivityScenario.launch<DeepLinkActivity>(
            Intent(app, DeepLinkActivity::class.java).setData(link?.let(Uri::parse)))
        return ActivityScenario.launch<MainActivity>(shadowOf(app).nextStartedActivity).also { launched += it }
    }

    /** The screens a test opened; the compose rule closes them when the test ends. */
    private val launched = mutableListOf<ActivityScenario<*>>()

    /**
     * The compose rule for tests that start the app: composition effects (the screens' event
     * collectors, which navigate) run on the main thread as on a device. The plain rule resumes
     * them on the thread that sent the event (a view model's IO thread), where navigation throws.
     * The screens the test opened are closed when it ends: one left open (a spinner running) keeps
     * the next test's Compose from ever getting idle.
     */
    @OptIn(ExperimentalTestApi::class)
    fun composeRule(): ComposeTestRule = createEmptyComposeRule(StandardTestDispatcher()).let { rule ->
        object : ComposeTestRule by rule {
            override fun apply(base: Statement, description: Description): Statement = rule.apply(object : Statement() {
                override fun evaluate() = try { base.evaluate() } finally { launched.onEach { runCatching { it.close() } }.clear() }
            }, description)
        }
    }

    /** Signs in through the login screen (already showing) and waits until the app has moved on. */
    fun signIn(compose: ComposeTestRule, username: String, password: String) {
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("UsernameField").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("UsernameField").performTextInput(username)
        compose.onNodeWithTag("PasswordField").performTextInput(password)
        compose.onNodeWithTag("LoginButton").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithTag("UsernameField").fetchSemanticsNodes().isEmpty() }
    }

    /**
     * Waits on the screen while letting the main looper's clock run (Robolectric holds it still, so
     * delayed work such as the picker's 300 ms search debounce never runs otherwise).
     */
    fun waitShown(compose: ComposeTestRule, timeoutMillis: Long = 15_000, condition: () -> Boolean) =
        compose.waitUntil(timeoutMillis) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            condition()
        }

    /**
     * Drives the vault/station picker (showing after signIn) to the library: picks the vault (when
     * named) and the station, and confirms the switch when the app asks.
     */
    fun chooseStation(compose: ComposeTestRule, vaultName: String?, stationName: String) {
        val shown = { text: String -> compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        val vaults = { compose.onAllNodes(hasParent(hasTestTag("VaultList"))) }
        waitShown(compose) { vaults().fetchSemanticsNodes().isNotEmpty() }
        if (vaultName != null) compose.onNodeWithText(vaultName).performClick()
        else if (compose.onAllNodesWithTag("CheckedIcon").fetchSemanticsNodes().isEmpty()) vaults()[0].performClick()
        compose.onNodeWithTag("NextButton").performClick()
        waitShown(compose) { shown(stationName) }
        compose.onNodeWithText(stationName).performClick()
        compose.onNodeWithTag("NextButton").performClick()
        val inLibrary = { compose.onAllNodesWithTag("LibraryTab0").fetchSemanticsNodes().isNotEmpty() }
        waitShown(compose) { shown("Yes, Switch Station") || inLibrary() }
        if (shown("Yes, Switch Station")) compose.onNodeWithText("Yes, Switch Station").performClick()
        waitShown(compose, 30_000) { inLibrary() }
    }

    /** Taps the library's row of the named document once it takes taps (a row is greyed out while its download runs). */
    fun tapRow(compose: ComposeTestRule, name: String) {
        val row = hasText(name, substring = true) and hasClickAction()
        waitShown(compose, 60_000) { compose.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(row)[0].performClick()
    }

    /**
     * Starts the app, signs in as the operator, chooses the station and waits until its first sync
     * has listed the documents the server holds for it (Torque Wrench Calibration among them, its row
     * taking taps: a row is greyed out while its download runs) and
     * ended (a sync left running would carry on into the next test, whose sync it then holds off),
     * and the library has reloaded after it (a tap opens the row's document from the library's list,
     * which a reload during the sync's rewrite of its cache can leave empty until then).
     */
    fun openLibrary(compose: ComposeTestRule, stationName: String = "Assembly Line 1"): ActivityScenario<MainActivity> {
        prepare()
        val scenario = launch()
        signIn(compose, "operator@northplant.test", "Station#2024")
        chooseStation(compose, null, stationName)
        waitShown(compose, 60_000) {
            runStartedServices()
            compose.onAllNodes(hasText("Torque Wrench Calibration", substring = true) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() &&
                !com.velmeria.vault.station_manager.objects.SyncManager.syncInProgressState.value &&
                LibraryViewModel.getInstance().documents.value.orEmpty().any { it.name == "Torque Wrench Calibration" }
        }
        return scenario
    }
}
