package app.ui.support

import android.content.Context
import error.display.ErrorMessageMapper
import error.display.StationManagerError

/**
 * Builds a combined error message String for a list of [StationManagerError] items.
 *
 * Each error is mapped to a message using [ErrorMessageMapper.stationErrorMessage].
 * If the combined message exceeds 1000 characters, it is truncated to 977 characters (plus "...").
 *
 * @param context Android [Context] required for string resolution.
 * @return A consolidated error message as a String.
 */
internal fun List<StationManagerError>.buildErrorText(context: Context): String {
    val iterator = this.iterator()
    // An empty list yields an empty string.
    var message = ""

    while (iterator.hasNext()) {
        val stationError = iterator.next()
        val messageStringValue = ErrorMessageMapper
            .stationErrorMessage(context, stationError)
        message += messageStringValue.message

        if (iterator.hasNext()) {
            // Separator only between errors, so there are no trailing blank lines.
            message += "\n\n\n"
        }
    }

    return if (message.length > 1000) {
        // 977 characters plus three dots gives exactly 1000, so a 1200-character message becomes
        // 1000.
        message.take(977) + "..."
    }
    else {
        message
    }
}
