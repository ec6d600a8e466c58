/*
 * Holds an error code, a category string and a mutable argument map whose ResponseMessage entry
 * backs the message property. The companion builds network-category errors, either from a given
 * message or from a Throwable.
 */
package app.response

import com.velmeria.vault.android.ims.core.error.NetworkError
import com.velmeria.vault.android.ims.core.error.VaultErrorType
import java.io.EOFException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

data class VaultError(
    val errorType: VaultErrorType,
    val domain: String,
    val messageArgs: HashMap<String, Any> = hashMapOf()
) {
    /**
     * putMessageArg writes into the map that was passed in, so the caller's map gains this entry
     * as well.
     */
    init {
        if (!messageArgs.containsKey(ResponseMessage)) {
            putMessageArg(ResponseMessage, "")
        }
    }

    fun putMessageArg(key: String, value: Any) {
        messageArgs[key] = value
    }

    val message: String
        get() = getResponseMessage(messageArgs)

    companion object {

        fun createWithMessage(message: String = "Unexpected error"): VaultError {
            return VaultError(
                errorType = NetworkError(103004),
                domain = ErrorCategory.networkDomain
            ).apply {
                putMessageArg(ResponseMessage, message)
            }
        }

        /**
         * Create a VaultError from a Throwable. A network exception, given directly or as the root cause,
         * gives a plain network error; anything else carries the root cause's message.
         */
        fun fromThrowable(e: Throwable?): VaultError {
            val rootCause = findRootCause(e)
            return when {
                // Both the original and its root are checked. For example, an IOException wrapping
                // a SocketTimeoutException gives code 103000 with an empty message. A null e gives
                // an empty message, not the default "Unexpected error".
                isNetworkException(e) || isNetworkException(rootCause) ->
                    VaultError(NetworkError(103000), ErrorCategory.networkDomain)
                else ->
                    createWithMessage(rootCause?.message ?: "")
            }
        }

        private fun findRootCause(e: Throwable?): Throwable? {
            var current: Throwable? = e
            // The loop stops when the cause is null or is the throwable itself.
            while (current?.cause != null && current.cause != current) {
                current = current.cause
            }
            return current
        }

        private fun isNetworkException(e: Throwable?): Boolean =
            e is UnknownHostException ||
                e is SocketTimeoutException ||
                e is ConnectException ||
                e is SocketException ||
                e is EOFException
    }
}
