/*
 * Base type for login requests; holds the DNS name they log in against.
 */
package vault.request

abstract class AuthRequest(
    val loginDns: String,
): ApiRequest2()
