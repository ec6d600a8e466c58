package app.response

import android.app.Application
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velmeria.vault.android.ims.core.error.APIError
import com.velmeria.vault.android.ims.core.error.AuthError
import com.velmeria.vault.android.ims.core.error.ErrorJson
import com.velmeria.vault.android.ims.core.error.NetworkError
import com.velmeria.vault.android.ims.core.error.VaultExceptionError
import com.velmeria.vault.android.ims.core.error.VaultServerError
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.io.IOException
import java.net.SocketTimeoutException

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class ResponseParserTest {
    private fun parse(s: String) = ResponseParser.parseResponse(JSONObject(s))
    private fun failure(type: String, msg: String = "m") =
        parse("""{"responseStatus":"FAILURE","errors":[{"type":"$type","message":"$msg"}]}""")!![0]

    @Test
    fun serverErrorsGetTheirTypeDomainAndMessage() {
        assertNull(parse("""{"responseStatus":"SUCCESS","data":[{"responseStatus":"WARNING"}]}"""))
        failure("USERNAME_OR_PASSWORD_INCORRECT", "Bad creds").let {
            assertEquals(AuthError(100000), it.errorType)
            assertEquals(ErrorCategory.authDomain, it.domain)
            assertEquals("Bad creds", it.message)
        }
        for (type in listOf("API_LIMIT_EXCEEDED", "TOO_MANY_REQUESTS")) failure(type).let {
            assertEquals(APIError(104001), it.errorType)
            assertEquals(ErrorCategory.rateLimitDomain, it.domain)
        }
        assertEquals(VaultServerError(101016), failure("EXPIRED_TOKEN").errorType)
        // An unknown type falls to the parse domain with a composite message.
        failure("ODD", "text").let {
            assertEquals(VaultExceptionError(102000), it.errorType)
            assertEquals(ErrorCategory.parseDomain, it.domain)
            assertEquals("FAILURE (ODD): text", it.message)
        }
        // Without an errors array the top-level errorType/responseMessage are used.
        parse("""{"responseStatus":"FAILURE","errorType":"INVALID_SESSION_ID","responseMessage":"gone"}""")!!.single().let {
            assertEquals(AuthError(100001), it.errorType)
            assertEquals("gone", it.message)
        }
        // An entry without a message carries its own JSON as the message.
        assertEquals("""{"type":"GENERAL"}""",
            parse("""{"responseStatus":"FAILURE","errors":[{"type":"GENERAL"}]}""")!![0].message)
        // A data item's own errors are reported even when the response succeeded.
        parse("""{"responseStatus":"SUCCESS","data":[{"responseStatus":"SUCCESS"},
            {"responseStatus":"FAILURE","errors":[{"type":"INVALID_DATA","message":"bad row"}]}]}""")!!.single().let {
            assertEquals(VaultServerError(101000), it.errorType)
            assertEquals("bad row", it.message)
        }
    }

    @Test
    fun throwablesBecomeNetworkOrMessageErrors() {
        VaultError.fromThrowable(RuntimeException(IOException(SocketTimeoutException()))).let {
            assertEquals(NetworkError(103000), it.errorType)
            assertEquals(ErrorCategory.networkDomain, it.domain)
        }
        VaultError.fromThrowable(IllegalStateException("outer", IllegalArgumentException("root"))).let {
            assertEquals(NetworkError(103004), it.errorType)
            assertEquals("root", it.message)
        }
    }

    @Test
    fun errorTypesSurviveTheirJson() {
        val json = ErrorJson.encode(AuthError(100003))
        assertEquals("AuthError", JSONObject(json).getString("VaultErrorType"))
        val back = ErrorJson.decode(json)
        assertEquals(AuthError::class, back::class)
        assertEquals(100003, back.id)
        assertEquals(VaultServerError(101020), ErrorJson.decode(ErrorJson.encode(VaultServerError(101020))))
        assertNotEquals(APIError(104001), NetworkError(104001))
    }
}
