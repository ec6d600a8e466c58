/*
 * Singleton no-op callback, used as searchBar's default onClear action.
 */
package app.ui.components

internal object NoOpAction : () -> Unit {
    override fun invoke() {}
}
