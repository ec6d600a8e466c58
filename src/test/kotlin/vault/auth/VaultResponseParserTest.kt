/*
 * Feeds JSON authentication responses to VaultResponseParser.parseAuthResult together with the
 * app's current vault, and checks which AuthWithVaultResult subtype comes back. Successful results
 * carry the session, the user, the vault list and the chosen default vault. Rejected cases return
 * AuthWithVaultError, whose error code is compared.
 */
package vault.auth

import android.app.Application
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velmeria.vault.android.ims.core.error.*
import com.velmeria.vault.android.ims.core.model.Vault
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import vault.auth.AuthWithVaultResult.*

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class VaultResponseParserTest {
    // The two vault entries give url fields and no dnsName.
    private val vaults = """"responseStatus":"SUCCESS","vaults":[{"id":1001,"name":"North","url":"n.test"},{"id":1002,"name":"South","url":"s.test"}]"""
    private val south = Vault(1002, "South", "s.test")
    // Wraps the body fragment in braces to make a complete JSON object.
    private fun auth(body: String, vault: Vault? = south) = VaultResponseParser.parseAuthResult(JSONObject("{$body}"), vault)
    // Casts to AuthWithVaultError, so a non-error result fails the test with ClassCastException.
    private fun error(body: String, vault: Vault? = south) = (auth(body, vault) as AuthWithVaultError).vaultError!!.errorType

    @Test
    fun authResultPicksTheDefaultVaultAndChecksTheCurrentOne() {
        (auth("""$vaults,"sessionId":"S1","userId":42,"vaultId":1002""") as CurrentVaultIdMatchedDefaultVault).let {
            // The vaultId 1002 names South, which is also the current vault, so they match.
            assertEquals(listOf("S1", 42, "South", 2), listOf(it.sessionId, it.userId, it.defaultVault.name, it.vaults.size))
        }
        // Without a default key the first vault is the default.
        assertEquals(1001, (auth("""$vaults,"sessionid":"S2"""") as CurrentVaultIdInListButNotMatchedDefaultVault).defaultVault.id)
        (auth(""""responseStatus":"SUCCESS","vaultIds":[{"vaultID":5,"name":"A","dnsName":"a.test"},{"vaultID":6,"name":"B","dnsName":"b.test"}],
            "sessionId":"S","defaultUrl":"b.test"""", null) as CurrentVaultIdInListButNotMatchedDefaultVault).let {
            assertEquals(6 to "b.test", it.defaultVault.id to it.defaultVault.url)
        }
        // The current vault, 1003, is not in the list.
        assertEquals(VaultServerError(101013), error("""$vaults,"sessionId":"S"""", Vault(1003, "X", "x.test")))
        // South is listed, but there is no session id, and the same code is expected.
        assertEquals(VaultServerError(101013), error(vaults))
        // The default vaultId, 1009, matches no listed vault.
        assertEquals(VaultServerError(101008), error("""$vaults,"sessionId":"S","vaultId":1009"""))
        // A default URL is matched against dnsName; entries that give only a url don't match it.
        assertEquals(VaultServerError(101008), error("""$vaults,"sessionId":"S","defaultUrl":"s.test""""))
        // An empty vault list gives 101020.
        assertEquals(VaultServerError(101020), error(""""responseStatus":"SUCCESS","vaults":[],"sessionId":"S""""))
        // A FAILURE response with INSUFFICIENT_ACCESS maps to AuthError 100002.
        assertEquals(AuthError(100002), error(""""responseStatus":"FAILURE","errors":[{"type":"INSUFFICIENT_ACCESS","message":"no"}]"""))
    }
}
