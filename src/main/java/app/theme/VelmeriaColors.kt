/*
 * Groups a complete set of Compose colors into one immutable value, so a whole palette can be
 * passed around as a unit.
 */
package app.theme

import androidx.compose.ui.graphics.Color

/**
 * With no defaults, all 21 colors must be supplied at construction, copy yields a variant palette,
 * and equality compares every field.
 */
data class VelmeriaColors(
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val textQuaternary: Color,
    val background0: Color,
    val background1: Color,
    val background2: Color,
    val background3: Color,
    val background4: Color,
    val background5: Color,
    val iconForeground: Color,
    val iconBackground: Color,
    val separator: Color,
    val separatorOpaque: Color,
    val listSelected: Color,
    val listNew: Color,
    val viewsSelector: Color,
    val accent: Color,
    val success: Color,
    val warning: Color,
    val critical: Color,
)
