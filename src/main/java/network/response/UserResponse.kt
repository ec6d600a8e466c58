/*
 * Response carrying a VaultUser or errors. It extends BaseResponse directly, so it has no data
 * field.
 */
package network.response

import app.response.VaultError
import com.velmeria.vault.android.ims.core.model.VaultUser

class UserResponse : BaseResponse {
    var user: VaultUser? = null
        private set

    /**
     * Wraps the single error into a one-element list.
     */
    constructor(headers: Map<String, String>, error: VaultError) : this(headers, listOf(error))

    constructor(
        headers: Map<String, String> = mapOf(),
        errors: List<VaultError>
    ) : super(headers = headers, errors = errors)

    /**
     * Errors are null, so hasNoErrors() is true and getError() returns null.
     */
    constructor(headers: Map<String, String> = mapOf(), user: VaultUser) : super(
        headers = headers,
        errors = null
    ) {
        this.user = user
    }

    override fun toString(): String {
        return "user: $user ;; errors: $errors"
    }

}
