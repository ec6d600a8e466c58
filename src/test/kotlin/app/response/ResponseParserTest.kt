/*
 * Tests how ResponseParser turns Vault JSON responses into lists of typed errors, how error types
 * round-trip through ErrorJson, and how ApiRateLimiter throttles a vault whose burst limit runs
 * low.
 */
package app.response

import android.app.Application
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.auth.ApiRateLimiter
import com.velmeria.vault.android.ims.core.error.*
import com.velmeria.vault.android.ims.core.model.Vault
import network.response.BaseResponse
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class ResponseParserTest {
    private fun parse(s: String) = ResponseParser.parseResponse(JSONObject(s))

    @Test
    fun failuresBecomeTypedErrorsWithAMessage() {
        // A success whose data items hold only warnings gives null, not an empty list.
        assertNull(parse("""{"responseStatus":"SUCCESS","data":[{"responseStatus":"WARNING"}]}"""))
        parse("""{"responseStatus":"FAILURE","errors":[{"type":"TOO_MANY_REQUESTS","message":"slow"}]}""")!![0].let {
            // TOO_MANY_REQUESTS becomes an APIError in the rate-limit domain and keeps the
            // server's message.
            assertEquals(APIError(104001), it.errorType)
            assertEquals(ErrorCategory.rateLimitDomain, it.domain)
            assertEquals("slow", it.message)
        }
        // Unknown type: parse domain with a composite message.
        parse("""{"responseStatus":"FAILURE","errors":[{"type":"ODD","message":"text"}]}""")!![0].let {
            assertEquals(VaultExceptionError(102000), it.errorType)
            assertEquals(ErrorCategory.parseDomain, it.domain)
            assertEquals("FAILURE (ODD): text", it.message)
        }
        // No errors array: the top-level errorType and responseMessage.
        parse("""{"responseStatus":"FAILURE","errorType":"INVALID_SESSION_ID","responseMessage":"gone"}""")!!.single().let {
            assertEquals(AuthError(100001), it.errorType)
            assertEquals("gone", it.message)
        }
        // When the error has no message, its message is the error item's JSON itself.
        assertEquals("""{"type":"GENERAL"}""", parse("""{"responseStatus":"FAILURE","errors":[{"type":"GENERAL"}]}""")!![0].message)
        // A data item's own errors count even when the response succeeded.
        parse("""{"responseStatus":"SUCCESS","data":[{"responseStatus":"SUCCESS"},
            {"responseStatus":"FAILURE","errors":[{"type":"INVALID_DATA","message":"bad row"}]}]}""")!!.single().let {
            // INVALID_DATA in a data item becomes a VaultServerError; the successful item adds
            // nothing, which is why single is used.
            assertEquals(VaultServerError(101000), it.errorType)
            assertEquals("bad row", it.message)
        }
        // Error types are stored as JSON and read back as the same subclass and id.
        val json = ErrorJson.encode(AuthError(100003))
        // The encoded JSON names the subclass under the VaultErrorType key.
        assertEquals("AuthError", JSONObject(json).getString("VaultErrorType"))
        assertEquals(AuthError::class to 100003, ErrorJson.decode(json).let { it::class to it.id })
        // Comparing the decoded NetworkError with the original by equals checks the whole round
        // trip.
        assertEquals(NetworkError(103004), ErrorJson.decode(ErrorJson.encode(NetworkError(103004))))
    }

    /** Few bursts left start a 5 s throttle, which doubles only once it has run out. */
    @Test
    fun lowBurstResponsesThrottleTheVault() {
        val vault = Vault(1001, "North", "throttle.test")
        // Each update is given the same header, with 500 burst calls left.
        val low = object : BaseResponse(mapOf("X-VaultAPI-BurstLimitRemaining" to "500")) {}
        fun throttleAfter(seconds: Long): Long {
            // Robolectric's clock is moved forward before each update, so the test controls the
            // time between responses.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))
            ApiRateLimiter.updateFromResult(low, vault)
            return ApiRateLimiter.computeBackoff(vault).first
        }
        // After 10 s a new 5 s throttle starts. One second later it is still running and stays at
        // 5. Five seconds after that it has run out, so it doubles to 10.
        assertEquals(listOf(5L, 5L, 10L), listOf(throttleAfter(10), throttleAfter(1), throttleAfter(5)))
    }
}
