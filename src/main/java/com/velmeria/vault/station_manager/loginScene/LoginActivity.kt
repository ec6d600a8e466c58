/*
 * Runs a username and password sign-in screen. The login button, or Enter/Send on the password
 * field, checks for a rooted device, filled fields and an accepted username. If all pass, it
 * disables the button and calls the auth service on the IO dispatcher. In admin mode the stored
 * current vault goes to loginToVault; otherwise plain login is used. handleLoginResult hides the
 * spinner and then either shows an error and re-enables the button, or stores the returned vault,
 * attaches any vault list and finishes with the LOGIN_FLOW_COMPLETED result code.
 */
package com.velmeria.vault.station_manager.loginScene

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.velmeria.vault.station_manager.BaseActivity
import com.velmeria.vault.station_manager.DocViewerApp
import com.velmeria.vault.station_manager.R
import com.velmeria.vault.station_manager.ViewIds
import com.velmeria.vault.station_manager.admin.config.AdminModeStrings
import com.velmeria.vault.station_manager.errors.ErrorMapper
import com.velmeria.vault.station_manager.helpers.ErrorDisplayHelper
import com.velmeria.vault.station_manager.logging.Analytics
import com.velmeria.vault.station_manager.objects.AppServices
import com.velmeria.vault.station_manager.objects.StationLookup
import com.velmeria.vault.station_manager.objects.VaultLookup
import com.velmeria.vault.station_manager.sdk.Auth.VEVVault
import com.velmeria.vault.station_manager.sdk.Error.ErrorCategory
import com.velmeria.vault.station_manager.sdk.Error.VaultError
import com.velmeria.vault.station_manager.utils.ColorResolver
import com.velmeria.vault.station_manager.utils.RootDetector
import com.velmeria.vault.station_manager.vaultPickerScene.VaultPickerActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : BaseActivity() {

    /**
     * Set to true only by enterAdminMode during initScreen, and read by doLogin to choose between
     * loginToVault and login.
     */
    private var adminMode = false

    /**
     * Both fields need at least one character, and spaces count, so "  " passes. The password
     * field is looked up only when the username is non-empty.
     */
    private val areCredentialsEntered: Boolean
        get() {
            val username = findViewById<EditText>(ViewIds.usernameInputField)
            if (username.text.isNotEmpty()) {
                val password = findViewById<EditText>(ViewIds.passwordInputField)
                if (password.text.isNotEmpty())
                    return true
            }
            return false
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // initScreen must run after setContentView, because every helper finds its views by id in
        // the inflated layout.
        initScreen()
    }

    private fun initScreen() {
        // Outside admin mode the cancel button is removed, and onBackPressed ignores Back, so this
        // screen offers no cancel path there.
        if (LoginHelper.isAdminModeActive(AppServices))
            enterAdminMode(AdminModeStrings.adminModeLabel())
        else
            hideCancelAndFocusUsername()
        setPasswordEnterListener()
    }

    private fun displayNonMatchingUserNameError() {
        // If no vault is stored, the coroutine returns early and the error label keeps whatever
        // text it had before.
        launch(uiContext) {
            val vaultDomain = StationLookup.findStation(DocViewerApp.appContext())
            val vault = VaultLookup.findVault(applicationContext) ?: return@launch
            val context = DocViewerApp.appContext()
            val text = context.getString(
                    R.string.username_non_matching_error,
                    LoginHelper.resolveUserName(vault, vaultDomain, AppServices, applicationContext)
            )
            showErrorMessage(text)
        }
    }

    private fun doLogin() {
        val spinner = findViewById<ProgressBar>(ViewIds.waitingSpinner)
        spinner.visibility = View.VISIBLE
        val currentVault = VaultLookup.findVault(applicationContext)
        // Expects a stored vault exactly when admin mode is on.
        assert(adminMode && currentVault != null || !adminMode && currentVault == null)
        when {
            // Admin mode signs in again against the already selected vault. Admin mode with no
            // stored vault falls to the else branch and does a plain login.
            adminMode && currentVault != null ->
                launch {
                    // The network call runs on the IO dispatcher, and handleLoginResult runs back
                    // on the context that launched the coroutine.
                    val loginResult = withContext(Dispatchers.IO) {
                        AppServices.authService().loginToVault(
                                currentVault,
                                findViewById<EditText>(ViewIds.usernameInputField).text.toString(),
                                findViewById<EditText>(ViewIds.passwordInputField).text.toString(),
                                applicationContext
                        )
                    }
                    // A vault that differs from the stored one is only logged. Login still goes on
                    // with the vault the service returned.
                    if (loginResult.vault != null && currentVault != loginResult.vault) {
                        Analytics.logError("Done pressed vault picker activity returned incorrect vault CurrentVault: ${loginResult.vault} Vault: $currentVault  VaultErrorDomain: ${loginResult.error?.category}  VaultErrorType: ${loginResult.error?.type}")
                    }
                    handleLoginResult(loginResult.vault, loginResult.vaults, loginResult.error)
                }
            else ->
                launch {
                    val loginResult = withContext(Dispatchers.IO) {
                        AppServices.authService().login(
                            findViewById<EditText>(ViewIds.usernameInputField).text.toString(),
                            findViewById<EditText>(ViewIds.passwordInputField).text.toString(),
                            applicationContext
                        )
                    }
                    handleLoginResult(loginResult.vault, loginResult.vaults, loginResult.error)
                }
        }
    }

    // Strips trailing periods from the mapped message before appending a single one;
    // authentication errors with code 100000 are shown without the error title.
    private fun getErrorMessage(error: VaultError?): String {
        // A null error gives an empty message, so the result is "<title>: .". For example, "Bad
        // password..." is trimmed to "Bad password" and becomes "<title>: Bad password.".
        val message = error?.let { ErrorMapper.mapError(this, it).message() } ?: ""
        val string = message.trimEnd('.')
        var returnValue = "${getString(R.string.alert_dialogue_error_title)}: $string."
        if (error?.category == ErrorCategory.AUTHENTICATION &&
            error.type.errorCode == 100000)
            returnValue = "$string."
        return returnValue
    }

    private fun handleLoginResult(vault: VEVVault?, vaults: ArrayList<VEVVault>?, error: VaultError?) {
        val spinner = findViewById<ProgressBar>(ViewIds.waitingSpinner)
        spinner.visibility = View.INVISIBLE

        // Any error counts as failure even when a vault came back. Re-enabling the button lets the
        // user try again.
        if (vault == null || error != null) {
            val message = getErrorMessage(error)
            showErrorMessage(message)
            val button = findViewById<Button>(ViewIds.loginButton)
            button.isEnabled = true
            return
        }
        // The returned vault becomes the stored current vault, which VaultLookup.findVault returns
        // on later calls such as the next admin-mode login.
        VaultLookup.setCurrentVault(vault, DocViewerApp.appContext())

        val data = Intent()
        // The extra is added only for a non-null, non-empty list, so the receiver must handle it
        // being absent.
        if (vaults?.isNotEmpty() == true)
            data.putParcelableArrayListExtra(VaultPickerActivity.vaultListExtraKey(), vaults)
        // The result code comes from an integer resource, so the caller must compare against that
        // same resource value.
        setResult(resources.getInteger(R.integer.LOGIN_FLOW_COMPLETED), data)
        finish()
    }

    private fun showErrorMessage(message: String) {
        val label = findViewById<TextView>(ViewIds.errorMessageLabel)
        label.text = message
        // Errors use the colorOnError theme attribute, while enterAdminMode writes its prompt to
        // the same label in colorPrimary.
        val color = ColorResolver.resolve(this, R.attr.colorOnError)
        findViewById<TextView>(ViewIds.errorMessageLabel).setTextColor(color)
    }

    private fun setPasswordEnterListener() {
        val passwordField = findViewById<EditText>(ViewIds.passwordInputField)
        passwordField.setOnEditorActionListener { view, actionId, event ->
            if (event?.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_SEND) {
                val button = findViewById<Button>(ViewIds.loginButton)
                // The button is disabled while a login is in flight, so this stops a second submit
                // from the keyboard.
                if (button.isEnabled) {
                    ErrorDisplayHelper.hideKeyboard(this, view)
                    loginPressed(view)
                }
            }
            false
        }
    }

    private fun hideCancelAndFocusUsername() {
        val button = findViewById<Button>(ViewIds.cancelButton)
        button.visibility = View.GONE
        val username = findViewById<EditText>(ViewIds.usernameInputField)
        username.requestFocus()
    }

    /**
     * Puts the admin prompt into the shared error label, where any later error message replaces
     * it.
     */
    private fun enterAdminMode(label: String) {
        adminMode = true
        val errorMessage = findViewById<TextView>(ViewIds.errorMessageLabel)
        errorMessage.text = getString(R.string.login_to_continue_admin_mode)
        val color = ColorResolver.resolve(this, R.attr.colorPrimary)
        findViewById<TextView>(ViewIds.errorMessageLabel).setTextColor(color)
        val username = findViewById<EditText>(ViewIds.usernameInputField)
        username.requestFocus()
    }

    private fun showBrowserUnavailableToast() {
        Toast.makeText(
                this,
                getString(R.string.unable_to_open_web_browser_links),
                Toast.LENGTH_LONG
        ).show()
    }

    fun cancelPressed(view: View) {
        finish()
    }

    fun forgotPasswordPressed(view: View) {
        Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("https://login.accounts.example/auth/forgotpassword")
        }.also {
            // resolveActivity returns null when no app can view the link. In that case a toast is
            // shown instead of calling startActivity, which would throw ActivityNotFoundException.
            if (it.resolveActivity(packageManager) != null)
                startActivity(it)
            else
                showBrowserUnavailableToast()
        }
    }

    fun forgotUsernamePressed(view: View) {
        Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("https://login.accounts.example/auth/forgotusername")
        }.also {
            // Same handling as forgotPasswordPressed: start the viewer only if some activity
            // resolves, otherwise show the toast.
            if (it.resolveActivity(packageManager) != null)
                startActivity(it)
            else
                showBrowserUnavailableToast()
        }
    }

    fun loginPressed(view: View) {
        // The root check is the first case in the when below, so a rooted device never reaches
        // doLogin even with valid fields.
        val isRooted = RootDetector.isDeviceRooted(applicationContext)
        val matchesUsername = LoginHelper.matchesUsername(
                findViewById<EditText>(ViewIds.usernameInputField).text.toString(),
                AppServices
        )
        // Both parts must hold. The when below decides which message explains a failure.
        val fieldsValid = areCredentialsEntered && matchesUsername
        when {
            isRooted -> showErrorMessage(getString(R.string.error_rooted_device))
            fieldsValid -> {
                val button = findViewById<Button>(ViewIds.loginButton)
                button.isEnabled = false
                doLogin()
            }
            // A username that does not match takes priority over the missing-field message, which
            // covers a matching username with an empty field.
            !matchesUsername -> displayNonMatchingUserNameError()
            else -> showErrorMessage(getString(R.string.missing_fields_on_login_view_error_message))
        }
    }

    /**
     * Back finishes the screen only in admin mode. Otherwise it is ignored, because the default
     * back handling is not called.
     */
    override fun onBackPressed() {
        if (LoginHelper.isAdminModeActive(AppServices))
            finish()
    }
}
