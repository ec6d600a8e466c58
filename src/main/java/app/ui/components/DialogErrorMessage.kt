/*
 * Holds a dialog's title and message text, plus an optional suspending action.
 */
package app.ui.components

import app.common.StringValue

data class DialogErrorMessage(
    val title: StringValue,
    val message: StringValue,
    val action: (suspend () -> Unit)? = null,
)
