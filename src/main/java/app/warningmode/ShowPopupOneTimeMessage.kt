/*
 * Carries the title and body text of one popup event.
 */
package app.warningmode

data class ShowPopupOneTimeMessage(
    val title: String,
    val message: String
)
