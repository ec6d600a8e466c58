/*
 * Bundles a complete set of Compose text styles into one immutable value, so a whole type scale is
 * handled as a unit.
 */
package app.theme

import androidx.compose.ui.text.TextStyle

/**
 * All 22 styles are required constructor arguments, copy can replace single styles while keeping
 * the rest, and equality compares them field by field.
 */
data class VelmeriaTypography(
    val title1Default: TextStyle,
    val title2Default: TextStyle,
    val display1Default: TextStyle,
    val display1Medium: TextStyle,
    val display2Default: TextStyle,
    val display2Bold: TextStyle,
    val headline1Default: TextStyle,
    val headline1Medium: TextStyle,
    val headline2Default: TextStyle,
    val headline2Medium: TextStyle,
    val headline2Bold: TextStyle,
    val subHeadline1Default: TextStyle,
    val subHeadline1Medium: TextStyle,
    val subHeadline2Default: TextStyle,
    val subHeadline2Medium: TextStyle,
    val body1Default: TextStyle,
    val body2Default: TextStyle,
    val label1Default: TextStyle,
    val label1Bold: TextStyle,
    val label2Default: TextStyle,
    val label2Bold: TextStyle,
    val label2Italic: TextStyle,
)
