/*
 * Response carrying an untyped data payload or errors. data has a private setter, so only the
 * constructors set it.
 */
package network.response

import app.response.VaultError

open class ObjectResponse : BaseResponse {
    var data: Any? = null
        private set

    constructor(error: VaultError) : this(listOf(error))

    constructor(errors: List<VaultError>?) : super(errors = errors)

    constructor(headers: Map<String, String>, errors: List<VaultError>?) : super(
        headers = headers,
        errors = errors
    )

    /**
     * Errors are null, so hasNoErrors() is true and getError() returns null.
     */
    constructor(headers: Map<String, String>, data: Any?) : super(
        headers = headers,
        errors = null
    ) {
        this.data = data
    }

    /**
     * Delegates to the headers-and-errors constructor, then sets data, so a response can hold both
     * data and errors.
     */
    constructor(headers: Map<String, String>, data: Any?, errors: List<VaultError>?) : this(
        headers,
        errors
    ) {
        this.data = data
    }

    override fun toString(): String {
        return "response: $data ;; error: ${getError()}"
    }

}
