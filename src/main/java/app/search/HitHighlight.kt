/*
 * Groups the title, subtitle and optional detail text shown for one search hit.
 */
package app.search

import androidx.compose.ui.text.AnnotatedString

data class HitHighlight(
    val titleText: AnnotatedString,
    val subtitleText: AnnotatedString,
    val detailedText: AnnotatedString?,
)
