/*
 * Login request that carries a username, password and API version.
 */
package vault.request

class UsernameLoginRequest (
    loginDns: String,
    val apiVersion: String,
    val username: String,
    val password: String,
): AuthRequest(loginDns)
