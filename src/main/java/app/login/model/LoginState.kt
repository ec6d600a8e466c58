package app.login.model

/**
 * A non-empty message is shown as the login error. isError shows the fixed "no usable username or
 * password" text and the Cancel button.
 */
data class LoginState(
    val username: String = "",
    val password: String = "",
    val isLoading: Boolean = false,
    val isAdminMode: Boolean = false,
    val isError: Boolean = false,
    val message: String = "",
    val buildVersion: String = "",
)
