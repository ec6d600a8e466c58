package error.display

import app.response.VaultError

/**
 * Object used to classify application errors by common qualities.
 */
object ErrorClassifier {
    /**
     * Checked against the error type's errorId. Any code not listed here makes isRetryable return
     * false.
     */
    private val errorCodes: HashSet<Int> = hashSetOf(
        103000,
        101005,
        100000,
        104001,
        101020,
        101008
    )

    /**
     * Returns true if the provided error's type has one of the retryable error codes.
     */
    fun isRetryable(error: VaultError): Boolean {
        return if (errorCodes.contains(error.errorType.id)) {
            true
        } else {
            return false
        }
    }
}
