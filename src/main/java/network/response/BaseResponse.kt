/*
 * Base response holding headers and an optional error list. A null or empty list means success.
 */
package network.response

import app.response.VaultError

abstract class BaseResponse(
    val headers: Map<String, String> = mapOf(),
    val errors: List<VaultError>? = null,
) {
    fun getError(): VaultError? {
        // Returns null only when errors is null. An empty list makes first() throw.
        return errors?.first()
    }

    fun hasNoErrors(): Boolean {
        return errors == null || errors.isEmpty()
    }
}
