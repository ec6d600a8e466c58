package app.ui.support

import androidx.lifecycle.SavedStateHandle
import kotlinx.coroutines.flow.StateFlow

/*
 * Constants used for managing Error Messages in the SavedStateHandle.
 *
 * - ERROR_MESSAGE_TITLE_KEY: Holds the title of an error message.
 * - ERROR_MESSAGE_KEY: Stores the main error message text.
 */
internal const val ERROR_MESSAGE_TITLE_KEY = "ERROR_MESSAGE_TITLE_KEY"
/**
 * Anything reading or writing these entries depends on the exact key strings, and renaming one
 * loses previously saved state.
 */
internal const val ERROR_MESSAGE_KEY = "ERROR_MESSAGE_KEY"

internal const val CURRENT_VAULT_STR = "CURRENT_VAULT_STR"

/**
 * Retrieves a [StateFlow] holding the error message title.
 */
internal fun SavedStateHandle.errorTitleFlow(): StateFlow<String?> =
    getStateFlow(ERROR_MESSAGE_TITLE_KEY, "")

/**
 * Retrieves a [StateFlow] holding the full error message.
 */
internal fun SavedStateHandle.errorMessageFlow(): StateFlow<String?> =
    getStateFlow(ERROR_MESSAGE_KEY, "")

/**
 * Defaults to null rather than an empty string, so an unset vault is distinguishable from an empty
 * one.
 */
internal fun SavedStateHandle.currentVaultFlow(): StateFlow<String?> =
    getStateFlow(CURRENT_VAULT_STR, null)

/**
 * Clears both the error message title and the error message from the [SavedStateHandle].
 */
internal fun SavedStateHandle.clearErrorMessages() {
    set(ERROR_MESSAGE_TITLE_KEY, null)
    set(ERROR_MESSAGE_KEY, null)
}
