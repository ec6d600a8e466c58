/*
 * Pairs an action label with the callback run for it.
 */
package app.ui.components

data class SnackbarAction(val name: String, val action: (Any?) -> Unit)
