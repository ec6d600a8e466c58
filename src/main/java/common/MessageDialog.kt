package common

import androidx.compose.material.AlertDialog
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable

/**
 * A message with one action button. Dismissing from outside calls onDismiss, not the action.
 */
@Composable
fun MessageDialog(
    message: String,
    action: String,
    onClick: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        text = { Text(text = message) },
        confirmButton = {
            TextButton(onClick = onClick) { Text(text = action) }
        },
    )
}
