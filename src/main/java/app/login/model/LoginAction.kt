/*
 * Lists the login screen's user actions: four button presses and two text edits that carry the
 * field's new value.
 */
package app.login.model

sealed class LoginAction {
    data object Login : LoginAction()
    data object Cancel : LoginAction()
    data object ForgotPassword : LoginAction()
    data object ForgotUsername : LoginAction()
    data class UsernameChanged(val value: String) : LoginAction()
    data class PasswordChanged(val value: String) : LoginAction()
}
