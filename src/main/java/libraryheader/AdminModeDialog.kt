package libraryheader

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.documents3.LibraryAction
import app.ui.components.ConfirmDialog
import com.velmeria.vault.station_manager.R

/**
 * Asks before leaving the library for the admin login. Confirming sends AdminModeConfirmClick;
 * cancelling or dismissing closes the dialog.
 */
@Composable
fun AdminModeDialog(onEvent: (LibraryAction) -> Unit) {
    ConfirmDialog(
        title = stringResource(R.string.admin_mode_title),
        message = stringResource(R.string.admin_mode_message),
        primaryButtonText = stringResource(R.string.admin_mode_continue),
        secondaryButtonText = stringResource(android.R.string.cancel),
        onPrimaryActionClick = { onEvent(LibraryAction.AdminModeConfirmClick) },
        onSecondaryActionClick = { onEvent(LibraryAction.ShowAdminModeDialog(false)) },
    )
}
