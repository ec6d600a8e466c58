package vault.auth

import android.app.Application
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velmeria.vault.android.ims.core.error.AuthError
import com.velmeria.vault.android.ims.core.error.VaultServerError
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
    private val vaults = """"vaults":[{"id":1001,"name":"North","url":"https://n.test"},{"id":1002,"name":"South","url":"https://s.test"}]"""
    private fun auth(body: String, vault: Vault? = null) =
        VaultResponseParser.parseAuthResult(JSONObject("""{"responseStatus":"SUCCESS",$body}"""), vault)
    private fun errorCode(r: AuthWithVaultResult) = (r as AuthWithVaultError).vaultError!!.errorType

    @Test
    fun authResultPicksTheDefaultVaultAndChecksTheCurrentOne() {
        val north = Vault(1001, "North", "https://n.test")
        val south = Vault(1002, "South", "https://s.test")
        (auth("""$vaults,"sessionId":"S1","userId":42,"vaultId":1002""", south) as CurrentVaultIdMatchedDefaultVault).let {
            assertEquals("S1", it.sessionId)
            assertEquals(42, it.userId)
            assertEquals("South", it.defaultVault.name)
            assertEquals(2, it.vaults.size)
        }
        (auth("""$vaults,"sessionid":"S2"""", south) as CurrentVaultIdInListButNotMatchedDefaultVault).let {
            assertEquals("S2", it.sessionId)
            assertEquals(1001, it.defaultVault.id)
        }
        (auth(""""vaultIds":[{"vaultID":5,"name":"A","dnsName":"a.test"},{"vaultID":6,"name":"B","dnsName":"b.test"}],
            "sessionId":"S","defaultUrl":"b.test"""") as CurrentVaultIdInListButNotMatchedDefaultVault).let {
            assertEquals(6, it.defaultVault.id)
            assertEquals("b.test", it.defaultVault.url)
        }
        assertEquals(VaultServerError(101013), errorCode(auth("""$vaults,"sessionId":"S"""", Vault(1003, "X", "https://x.test"))))
        assertEquals(VaultServerError(101013), errorCode(auth(vaults, north)))
        assertEquals(VaultServerError(101008), errorCode(auth("""$vaults,"sessionId":"S","vaultId":1009""")))
        assertEquals(VaultServerError(101020), errorCode(auth(""""vaults":[],"sessionId":"S"""")))
        assertEquals(AuthError(100000), errorCode(VaultResponseParser.parseAuthResult(JSONObject(
            """{"responseStatus":"FAILURE","errors":[{"type":"USERNAME_OR_PASSWORD_INCORRECT","message":"no"}]}"""), north)))
    }
}
