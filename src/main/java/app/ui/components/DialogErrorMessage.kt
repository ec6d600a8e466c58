package app.ui.components

import app.common.StringValue
import app.functions.ActionCallback

/**
 * A null action means the message has no callback.
 */
data class DialogErrorMessage(
    val title: StringValue,
    val message: StringValue,
    val action: ActionCallback? = null,
)
