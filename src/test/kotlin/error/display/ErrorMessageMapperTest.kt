/*
 * Checks the texts ErrorMessageMapper produces for vault errors and for station manager errors.
 * Vault errors come either from server failure JSON parsed by ResponseParser or from throwables
 * through VaultError.fromThrowable. Station errors are built with a code, a description, an
 * optional causing VaultError and message arguments. The tests also cover
 * StringValue.SMErrorString and joining several errors with buildErrorText.
 */
package error.display

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.common.StringValue
import app.response.*
import app.ui.support.buildErrorText
import com.velmeria.vault.android.ims.core.error.NetworkError
import com.velmeria.vault.station_manager.errors.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.io.IOException
import java.net.SocketTimeoutException

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class ErrorMessageMapperTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Parses a FAILURE response holding one error of the given type with message "m" and takes the
     * first error; !! fails if parsing gives null.
     */
    private fun server(type: String) = ResponseParser.parseResponse(
        JSONObject("""{"responseStatus":"FAILURE","errors":[{"type":"$type","message":"m"}]}"""))!![0]
    private fun shown(e: VaultError) = ErrorMessageMapper.vaultErrorMessage(ctx, e).message
    private fun shown(e: StationManagerError) = ErrorMessageMapper.stationErrorMessage(ctx, e).message
    /**
     * The timeout sits two causes deep and is still expected to show as "No internet", so the
     * cause chain is searched.
     */
    private val offline = VaultError.fromThrowable(RuntimeException(IOException(SocketTimeoutException())))
    /**
     * Builds a station error with the description "d", no cause and the given pairs as message
     * arguments.
     */
    private fun sm(id: Int, vararg args: Pair<String, Any>) = StationManagerError(VaultStationManagerError(id), "d", null, hashMapOf(*args))

    @Test
    fun vaultErrorsShowTheTextTheirCodeMeans() {
        // Known types map to fixed texts, GENERAL shows the server's own message "m", and an
        // unknown type falls back to a generic text naming status, type and message.
        mapOf("USERNAME_OR_PASSWORD_INCORRECT" to "username or password is incorrect",
            "INVALID_SESSION_ID" to "session is no longer valid", "USER_LOCKED_OUT" to "account is locked",
            "API_LIMIT_EXCEEDED" to "Too many requests", "DOWN_FOR_MAINTENANCE" to "maintenance",
            "METHOD_NOT_SUPPORTED" to "does not support", "EXPIRED_TOKEN" to "token has expired",
            "GENERAL" to "m", "ODD" to "A network error occurred: FAILURE (ODD): m"
        ).forEach { (type, text) -> shown(server(type)).let { assertTrue("$type: $it", it.contains(text)) } }
        assertTrue(shown(offline).startsWith("No internet"))
        // Without a network cause, the text uses the root cause's message "root" instead of the
        // outer "x".
        assertEquals("A network error occurred: root", shown(VaultError.fromThrowable(IllegalStateException("x", Exception("root")))))
        // Num and FailedDocsList fill the placeholders.
        assertEquals("2 documents failed to download: A, B. Please check your network.",
            shown(VaultError(NetworkError(103002), "n", hashMapOf("Num" to 2, "FailedDocsList" to "A, B"))))
    }

    @Test
    fun stationErrorsUseTheirArgsOrTheCause() {
        assertEquals("1 document could not be downloaded.", shown(sm(203001, "Num" to 1)))
        assertEquals("The station device Press 4 was removed from this station.", shown(sm(203012, "StationDeviceName" to "Press 4")))
        // Without StationDeviceName the message uses the wording that names no device.
        assertEquals("This device was removed from the station.", shown(sm(203012)))
        // The cause's message fills the placeholder; with none, the cause's own text does.
        assertEquals("The station device could not be registered: m",
            shown(StationManagerError(StationDeviceErrorCode(202000), "d", server("GENERAL"))))
        val noNet = StationManagerError(StationDeviceErrorCode(202000), "d", offline)
        // Offline, the cause has no server message, so its own shown text fills the placeholder.
        assertEquals("The station device could not be registered: " + shown(offline), StringValue.SMErrorString(noNet).resolve(ctx))
        // For the CacheError code, the text is the cause's text alone.
        assertEquals(shown(server("USER_LOCKED_OUT")), shown(StationManagerError(CacheError(200001), "d", server("USER_LOCKED_OUT"))))
        // Messages are joined with two empty lines between them.
        assertEquals("1 document could not be downloaded.\n\n\nThis device was removed from the station.",
            listOf(sm(203001, "Num" to 1), sm(203012)).buildErrorText(ctx))
        // Forty messages of over 40 characters each exceed 1000 characters, so the joined text is
        // cut and ends with "...".
        List(40) { sm(203035, "ResponseMessage" to "x".repeat(40)) }.buildErrorText(ctx).let {
            assertTrue(it.length <= 1000 && it.endsWith("..."))
        }
    }
}
