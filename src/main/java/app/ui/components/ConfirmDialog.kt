package app.ui.components

import androidx.compose.material.AlertDialog
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Two-button alert. Without a primary text the button reads "OK"; without a secondary text there
 * is no second button. Dismissing from outside counts as the secondary action.
 */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    primaryButtonText: String? = null,
    secondaryButtonText: String? = null,
    onPrimaryActionClick: () -> Unit,
    onSecondaryActionClick: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onSecondaryActionClick,
        title = { Text(text = title) },
        text = { Text(text = message) },
        confirmButton = {
            TextButton(onClick = onPrimaryActionClick) {
                Text(text = primaryButtonText ?: stringResource(android.R.string.ok))
            }
        },
        dismissButton = secondaryButtonText?.let {
            { TextButton(onClick = onSecondaryActionClick) { Text(text = it) } }
        },
    )
}
