/*
 * Runs StationDeviceManager.removeRemoteStationDevice against a VaultApi built as a
 * java.lang.reflect.Proxy. postQuery calls record their first argument in posted and succeed
 * empty, and every other call returns the current answer, which removeWith sets before each run.
 * The device id comes from app restrictions set on Robolectric's RestrictionsManager shadow. The
 * test checks the parsed results row by row, and checks that deactivation is posted only for rows
 * that parsed.
 */
package com.velmeria.vault.station_manager.objects

import android.content.Context
import android.content.RestrictionsManager
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.response.VaultError
import app.vault.client.*
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.errors.VaultStationManagerError
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

@RunWith(AndroidJUnit4::class)
class StationDeviceManagerTest {
    /**
     * Endpoints passed to postQuery, in call order, across every removeWith call in the test.
     */
    private val posted = mutableListOf<Any?>()
    private var answer = VaultNetworkingResult(null, null)
    private val deps = object : AppDependencies {
        override val context: Context = ApplicationProvider.getApplicationContext()
        // a[0] is postQuery's first argument, the endpoint, and any other method gets answer
        // whatever it was called with.
        override val vaultApi = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(VaultApi::class.java)) { _, m, a ->
            if (m.name == "postQuery") VaultNetworkingResult(null, null).also { posted += a[0] } else answer
        } as VaultApi
        // Reading either property throws NotImplementedError, so the removal path must not touch
        // them.
        override val syncDataSource get() = TODO()
        override var stationContainer: app.station.state.DocumentSessionProvider get() = TODO(); set(_) {}
    }
    /**
     * Sets answer before the run because the proxy reads it on each call. The runs block, so
     * results are complete when they return.
     */
    private fun removeWith(json: String?, error: VaultError? = null) = runBlocking {
        answer = VaultNetworkingResult(json?.let(::JSONObject), error)
        StationDeviceManager.removeRemoteStationDevice(deps, Vault(1001, "North", "n.test"), deps.context).results
    }

    @Test
    fun deviceRecordsParseRowByRowAndOnlyParsedOnesAreDeactivated() {
        // DEV-1 matches the device_id__v of every row below.
        shadowOf(deps.context.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager)
            .setApplicationRestrictions(Bundle().apply { putString("VaultStationManagerDeviceID", "DEV-1") })
        // Fields shared by all four rows; login_user__v is a string that the parser must turn into
        // an Int.
        val row = """"device_id__v":"DEV-1","login_user__v":"17","station__vr.id":"ST1","station__vr.name__v":"Press 4""""
        val results = removeWith("""{"data":[
            {"id":"SD1","name__v":"SD-1",$row,"station__vr.description__v":"Line 2","state__v":"approved_state__v"},
            {"id":"SD2","name__v":"SD-2",$row,"state__v":"approved_state__v"},
            {"id":"SD3","name__v":"SD-3",$row,"station__vr.description__v":""},
            {"id":"SD4","name__v":"SD-4",${row.replace("\"17\"", "\"u17\"")},"station__vr.description__v":"Line 2","state__v":"approved_state__v"}]}""")
        // SD1 has every field, and its login "17" becomes 17.
        assertEquals(StationDevice("SD1", "SD-1", Station("Press 4", "Line 2", "ST1"), "DEV-1", 17, "approved_state__v"),
            results[0].stationDevice)
        // No station description: 203015; no state: 203014 carrying the response.
        assertEquals(VaultStationManagerError(203015), results[1].error!!.errorType)
        assertEquals(VaultStationManagerError(203014), results[2].error!!.errorType)
        // The 203014 error keeps the raw row under "JSON", here recognised by its name SD-3.
        assertEquals(true, (results[2].error!!.messageArgs["JSON"] as String).contains("SD-3"))
        // A login that is no user id: 203014 too.
        assertEquals(VaultStationManagerError(203014), results[3].error!!.errorType)
        // Only SD1 is deactivated, because the three rows that failed to parse get no post.
        assertEquals(listOf("vobjects/station_device__v/SD1/actions/deactivate"), posted)
        // An empty data array still yields one result, with neither a device nor an error.
        assertEquals(listOf(null to null), removeWith("""{"data":[]}""").map { it.stationDevice to it.error })
        // A failed query yields one result whose error is 203016 and wraps the VaultError with its
        // message.
        removeWith(null, VaultError.createWithMessage("down")).single().error!!.let {
            assertEquals(VaultStationManagerError(203016) to "down", it.errorType to it.vaultError!!.message)
        }
    }
}
