/*
 * Shared do-nothing Boolean callback that serves as a default click handler.
 */
package app.ui.components

internal val NoOpBooleanCallback: (Boolean) -> Unit = {}
