/*
 * Carries a snackbar message; a null action means none shown.
 */
package app.ui.components

import app.common.StringValue

data class SnackbarEvent(val message: StringValue, val action: SnackbarAction?)
