package error.display

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.common.StringValue
import app.response.ResponseParser
import app.response.VaultError
import app.ui.support.buildErrorText
import com.velmeria.vault.android.ims.core.error.NetworkError
import com.velmeria.vault.station_manager.errors.CacheError
import com.velmeria.vault.station_manager.errors.StationDeviceErrorCode
import com.velmeria.vault.station_manager.errors.VaultStationManagerError
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.net.ConnectException

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class ErrorMessageMapperTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private fun serverError(type: String) = ResponseParser.parseResponse(
        JSONObject("""{"responseStatus":"FAILURE","errors":[{"type":"$type","message":"m"}]}"""))!![0]
    private fun shown(e: VaultError) = ErrorMessageMapper.vaultErrorMessage(ctx, e).message
    private fun shown(e: StationManagerError) = ErrorMessageMapper.stationErrorMessage(ctx, e).message
    private fun sm(id: Int, cause: VaultError? = null, vararg args: Pair<String, Any>) =
        StationManagerError(VaultStationManagerError(id), "d", cause, hashMapOf(*args))

    @Test
    fun serverErrorTypesShowTheTextTheirCodeMeans() {
        mapOf(
            "USERNAME_OR_PASSWORD_INCORRECT" to "username or password is incorrect",
            "INVALID_SESSION_ID" to "session is no longer valid",
            "INSUFFICIENT_ACCESS" to "not have sufficient access",
            "USER_LOCKED_OUT" to "account is locked",
            "TOO_MANY_REQUESTS" to "Too many requests",
            "INVALID_DATA" to "data is not valid",
            "OPERATION_NOT_ALLOWED" to "not allowed",
            "PARAMETER_REQUIRED" to "required parameter",
            "EXCEEDS_FILE_MAX_SIZE" to "larger than the maximum",
            "DOWN_FOR_MAINTENANCE" to "maintenance",
            "PASSCODE_CHANGE_REQUIRED" to "password must be changed",
            "INACTIVE_USER" to "account is inactive",
            "NO_ACTIVE_VAULTS" to "no active vaults",
            "SOLE_INACTIVE_VAULT" to "only vault is inactive",
            "CONFIGURATION_MODE_ENABLED" to "configuration mode",
            "METHOD_NOT_SUPPORTED" to "does not support",
            "INVALID_TOKEN" to "token is not valid",
            "EXPIRED_TOKEN" to "token has expired",
            "NO_AVAILABLE_VAULTS" to "No vaults are available",
            "GENERAL" to "m",
            "SOMETHING_NEW" to "A network error occurred: FAILURE (SOMETHING_NEW): m"
        ).forEach { (type, text) -> shown(serverError(type)).let { assertTrue("$type: $it", it.contains(text)) } }
    }

    @Test
    fun networkErrorsShowConnectionOrDownloadTexts() {
        assertTrue(shown(VaultError.fromThrowable(ConnectException())).startsWith("No internet connection"))
        assertEquals("A network error occurred: boom", shown(VaultError.createWithMessage("boom")))
        val failed = VaultError(NetworkError(103002), "n", hashMapOf("Num" to 2, "FailedDocsList" to "A, B"))
        assertEquals("2 documents failed to download: A, B. Please check your network.", shown(failed))
    }

    @Test
    fun stationErrorsUseTheirArgsOrTheCause() {
        assertEquals("1 document could not be downloaded.", shown(sm(203001, null, "Num" to 1)))
        assertEquals("The station device Press 4 was removed from this station.",
            shown(sm(203012, null, "StationDeviceName" to "Press 4")))
        assertEquals("This device was removed from the station.", shown(sm(203012)))
        // The cause's message fills the placeholder; without one the cause's own text is used.
        assertEquals("The station device could not be registered: m",
            shown(StationManagerError(StationDeviceErrorCode(202000), "d", serverError("GENERAL"))))
        val offline = StationManagerError(StationDeviceErrorCode(202000), "d", VaultError.fromThrowable(ConnectException()))
        assertTrue(shown(offline).startsWith("The station device could not be registered: No internet"))
        // An unmapped id falls back to the cause's text.
        assertTrue(shown(StationManagerError(CacheError(200001), "d", serverError("USER_LOCKED_OUT"))).contains("locked"))
        assertEquals(shown(offline), StringValue.SMErrorString(offline).resolve(ctx))
        assertEquals("1 document could not be downloaded.\n\n\nThis device was removed from the station.",
            listOf(sm(203001, null, "Num" to 1), sm(203012)).buildErrorText(ctx))
        List(40) { sm(203035, null, "ResponseMessage" to "x".repeat(40)) }.buildErrorText(ctx).let {
            assertTrue(it.length <= 1000 && it.endsWith("x..."))
        }
    }
}
