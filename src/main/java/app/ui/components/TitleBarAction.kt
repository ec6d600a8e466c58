/*
 * Describes a title bar icon: drawable id, position index, description.
 */
package app.ui.components

data class TitleBarAction(
    val iconResId: Int,
    val index: Int,
    val description: String
)
