package app.login.model

import android.net.Uri
import com.velmeria.vault.android.ims.core.model.Vault

/** One-off effects of the login screen, handled by ComposeLoginFragment. */
sealed class LoginEffect {
    /** Cancel with a stored vault. */
    data object NavigateBack : LoginEffect()
    /** Cancel with no stored vault. */
    data object Finish : LoginEffect()
    data class OpenUrl(val url: String) : LoginEffect()
    data class NavigateToVault(val vault: Vault) : LoginEffect()
    /** A successful login in admin mode. */
    data object NavigateToStationList : LoginEffect()
    data class ShowMessage(val message: String) : LoginEffect()
    data class ShowDiagnostics(val content: Uri) : LoginEffect()
}
