/*
 * Passes its texts to ConfirmDialog without a secondary text, so one button shows. The secondary
 * action is an empty lambda, and dismissal calls it too.
 */
package app.ui.components

import androidx.compose.runtime.Composable

/** A one-button alert; it stays until confirmed. */
@Composable
fun ConfirmAlert(title: String, message: String, confirmText: String, onConfirm: () -> Unit) {
    ConfirmDialog(
        title = title,
        message = message,
        primaryButtonText = confirmText,
        onPrimaryActionClick = onConfirm,
        onSecondaryActionClick = {},
    )
}
