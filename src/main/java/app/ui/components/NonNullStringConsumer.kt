/*
 * Singleton callback that ignores its string; searchBar's default onValueChange.
 */
package app.ui.components

internal object NonNullStringConsumer : (String) -> Unit {
    override fun invoke(it: String) {}
}
