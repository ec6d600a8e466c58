package app.search

import androidx.compose.ui.text.AnnotatedString

/**
 * Determine if this filed contains contents that match |searchTerm|.
 *
 * - [annotatedString]: Highlighted version of searchTerm in the field.
 * - [didFindSearchTerm]: true, if searchTerm ðŸ” is found in this |field|.
 */
data class FieldSearchResult(
    val annotatedString: AnnotatedString,
    val didFindSearchTerm: Boolean,
)
