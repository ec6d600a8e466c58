package error.display

import app.response.VaultError
import app.response.getResponseMessage
import com.velmeria.vault.station_manager.errors.StationManagerErrorType

/**
 * Wrapper for passing [StationManagerErrorType] and [VaultError] values around.
 */
data class StationManagerError(
    val errorType: StationManagerErrorType,
    val domain: String,
    val vaultError: VaultError? = null,
    val messageArgs: HashMap<String, Any> = hashMapOf()
) {
    /**
     * Copies the vault error's args into messageArgs. The map passed in is changed in place, not
     * copied, and on a key clash the vault error's value wins.
     */
    init {
        if (vaultError != null) {
            if (!vaultError.messageArgs.isEmpty()) {
                for (entry in vaultError.messageArgs) {
                    val key = entry.key
                    val value = entry.value
                    messageArgs[key] = value
                }
            }
        }
    }

    /**
     * Puts the (key, value) pair into the messageArgs hashmap.
     */
    fun putArg(key: String, value: Any) {
        // messageArgs is part of this data class's equals and hashCode, so adding an arg changes
        // both.
        messageArgs[key] = value
    }

    /**
     * Puts the value string into the messageArgs hashmap at the key
     * "ResponseMessage".
     */
    fun putResponseMessage(value: String) {
        messageArgs["ResponseMessage"] = value
    }

    /**
     * Returns the response message built from the error's message args.
     */
    fun getMessageArgsJson(): String {
        return getResponseMessage(messageArgs)
    }

    /**
     * Returns true if the provided int code references the same error.
     */
    fun matchesCode(code: Int): Boolean {
        // Matches either this error's own id or the wrapped vault error's id. Returns false when
        // vaultError is null and the own id differs.
        if (errorType.id == code) {
            return true
        }
        if (vaultError?.errorType?.id == code) {
            return true
        }
        return false
    }
}
