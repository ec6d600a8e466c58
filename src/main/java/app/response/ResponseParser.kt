/*
 * Turns a Vault JSON response into a list of VaultError values, or null when none are found.
 * parseResponse checks the top-level object first and then each item of the "data" array, in
 * order. Both go through parseErrors, which skips SUCCESS and WARNING statuses and reads each
 * entry of the "errors" array. toVaultError then maps each server error type to a fixed error code
 * and category. The message travels inside a map under the key that VaultError.message reads.
 */
package app.response

import app.cache.optValue
import com.velmeria.vault.android.ims.core.error.APIError
import com.velmeria.vault.android.ims.core.error.AuthError
import com.velmeria.vault.android.ims.core.error.VaultExceptionError
import com.velmeria.vault.android.ims.core.error.VaultServerError
import org.json.JSONArray
import org.json.JSONObject

object ResponseParser {

    /**
     * Each known type keeps the server message as is. API_LIMIT_EXCEEDED and TOO_MANY_REQUESTS map
     * to the same code. An unknown or null type falls to the parse-domain branch, which builds its
     * own text from the status, type and message.
     */
    private fun toVaultError(type: String?, message: String, responseStatus: String?, json: JSONObject): VaultError {
        return when (type) {
            "MALFORMED_URL" -> VaultError(VaultServerError(101018),               ErrorCategory.serverDomain,     messageMap(message))
            "OPERATION_NOT_ALLOWED" -> VaultError(VaultServerError(101001),         ErrorCategory.serverDomain,     messageMap(message))
            "PARAMETER_REQUIRED" -> VaultError(VaultServerError(101003),            ErrorCategory.serverDomain,     messageMap(message))
            "EXCEEDS_FILE_MAX_SIZE" -> VaultError(VaultServerError(101004),         ErrorCategory.serverDomain,     messageMap(message))
            "DOWN_FOR_MAINTENANCE" -> VaultError(VaultServerError(101005),         ErrorCategory.serverDomain,     messageMap(message))
            "PASSCODE_CHANGE_REQUIRED" -> VaultError(VaultServerError(101006),      ErrorCategory.serverDomain,     messageMap(message))
            "INACTIVE_USER" -> VaultError(VaultServerError(101007),                   ErrorCategory.serverDomain,     messageMap(message))
            "NO_ACTIVE_VAULTS" -> VaultError(VaultServerError(101008),               ErrorCategory.serverDomain,     messageMap(message))
            "SOLE_INACTIVE_VAULT" -> VaultError(VaultServerError(101009),            ErrorCategory.serverDomain,     messageMap(message))
            "CONFIGURATION_MODE_ENABLED" -> VaultError(VaultServerError(101010),     ErrorCategory.serverDomain,     messageMap(message))
            "IP_RANGE" -> VaultError(VaultServerError(101011),                       ErrorCategory.serverDomain,     messageMap(message))
            "SOLE_PROTECTED_TEMPLATE_VAULT" -> VaultError(VaultServerError(101012),  ErrorCategory.serverDomain,     messageMap(message))
            "INVALID_CONFIGURATION" -> VaultError(VaultServerError(101017),         ErrorCategory.serverDomain,     messageMap(message))
            "EXPIRED_TOKEN" -> VaultError(VaultServerError(101016),                  ErrorCategory.serverDomain,     messageMap(message))
            "INVALID_TOKEN" -> VaultError(VaultServerError(101015),                  ErrorCategory.serverDomain,     messageMap(message))
            "NO_AVAILABLE_VAULTS" -> VaultError(VaultServerError(101020),             ErrorCategory.serverDomain,     messageMap(message))
            "INVALID_FILTER" -> VaultError(VaultServerError(101019),                 ErrorCategory.serverDomain,     messageMap(message))
            "GENERAL" -> VaultError(VaultServerError(101021),                        ErrorCategory.serverDomain,     messageMap(message))
            "API_OPERATION_NOT_SUPPORTED" -> VaultError(VaultServerError(101002),     ErrorCategory.serverDomain,     messageMap(message))
            "USER_DOES_NOT_HAVE_PERMISSION" -> VaultError(VaultServerError(101022),   ErrorCategory.serverDomain,     messageMap(message))
            "METHOD_NOT_SUPPORTED" -> VaultError(VaultServerError(101014),           ErrorCategory.serverDomain,     messageMap(message))
            "USERNAME_OR_PASSWORD_INCORRECT" -> VaultError(AuthError(100000),      ErrorCategory.authDomain,       messageMap(message))
            "INVALID_SESSION_ID" -> VaultError(AuthError(100001),                ErrorCategory.authDomain,       messageMap(message))
            "USER_LOCKED_OUT" -> VaultError(AuthError(100003),                    ErrorCategory.authDomain,       messageMap(message))
            "INSUFFICIENT_ACCESS" -> VaultError(AuthError(100002),                ErrorCategory.authDomain,       messageMap(message))
            "API_LIMIT_EXCEEDED" -> VaultError(APIError(104001),                ErrorCategory.rateLimitDomain, messageMap(message))
            "TOO_MANY_REQUESTS" -> VaultError(APIError(104001),                 ErrorCategory.rateLimitDomain, messageMap(message))
            "INVALID_DATA" -> VaultError(VaultServerError(101000),                    ErrorCategory.serverDomain,     messageMap(message))
            else -> VaultError(
                VaultExceptionError(102000),
                ErrorCategory.parseDomain,
                buildErrorMessage(responseStatus, type, message, json)
            )
        }
    }

    private fun parseErrors(json: JSONObject, isDataItem: Boolean): List<VaultError>? {
        val responseStatus = json.optString("responseStatus")
        // These two statuses return before "errors" is read, so any entries present are ignored.
        if ("SUCCESS" == responseStatus) return null
        if ("WARNING" == responseStatus) return null

        val vaultErrors = mutableListOf<VaultError>()
        // These are declared outside the loop, so after the loop they hold the last object entry's
        // values, and the check below depends on that.
        var errorType: String? = null
        var message: String? = null

        val errors = optValue(json, "errors")
        if (errors is JSONArray) {
            for (i in 0 until errors.length()) {
                val error = errors.get(i)
                if (error is JSONObject) {
                    // A type or message that is not a String becomes null.
                    errorType = optValue(error, "type").let { it.let { if (it is String) it else null } }
                    message = optValue(error, "message").let { it.let { if (it is String) it else null } }

                    // A missing message, or the literal text "null", is replaced by the error
                    // object's JSON text. From here on the message is never null, so after any
                    // object entry the check below is false.
                    if (message == "null" || message == null) {
                        message = error.toString()
                    }
                    vaultErrors.add(toVaultError(errorType, message, responseStatus, json))
                }
            }
        }
        // Data items only report entries from their own "errors" array and never get a fallback
        // entry, so an item with none contributes nothing.
        if (isDataItem) {
            return vaultErrors.ifEmpty { null }
        } else if ((errorType == null && message == null)) {
            message = optValue(json, "responseMessage").let { it.let { if (it is String) it else null } }
            errorType = optValue(json, "errorType").let { it.let { if (it is String) it else null } }
        }
        if (message == "null" || message == null) {
            message = json.toString()
        }
        // This line runs for every non-success top-level object, so that path always returns a
        // non-empty list.
        vaultErrors.add(toVaultError(errorType, message ?: "", responseStatus, json))
        return vaultErrors.ifEmpty { null }
    }

    /**
     * For example, status "FAILURE", type "FOO" and message "bad" give "FAILURE (FOO): bad". A
     * null type gives "unknown error: " followed by the whole JSON.
     */
    private fun buildErrorMessage(responseStatus: String?, type: String?, message: String?, json: JSONObject): HashMap<String, Any> {
        val errorMessage = if (responseStatus != null && type != null && message != null) {
            "$responseStatus ($type): $message"
        } else {
            "unknown error: $json"
        }
        return messageMap(errorMessage)
    }

    /**
     * This has the same text as the internal key in ResponseMessage.kt, so the message written
     * here is what VaultError.message reads back.
     */
    private const val ResponseMessage = "ResponseMessage"

    /**
     * A null message gives an empty map, and VaultError's init then adds an empty message entry.
     */
    private fun messageMap(message: String?): HashMap<String, Any> {
        if (message != null) {
            return hashMapOf(ResponseMessage to message)
        } else {
            return hashMapOf()
        }
    }

    /**
     * Top-level errors come first, then data-item errors in array order. getJSONObject throws if a
     * data item is not a JSON object.
     */
    fun parseResponse(response: JSONObject): List<VaultError>? {
        val vaultErrors = mutableListOf<VaultError>()

        parseErrors(response, false)?.let { vaultErrors.addAll(it) }
        // optJSONArray gives null when "data" is missing or not an array, so the loop is skipped.
        response.optJSONArray("data")?.let {
            for (i in 0 until it.length()) {
                parseErrors(it.getJSONObject(i), true)?.let { vaultErrors.addAll(it) }
            }
        }
        return vaultErrors.ifEmpty { null }
    }
}
