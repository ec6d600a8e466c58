/*
 * Builds the app theme by picking the dark or light palette and providing it and the typography
 * through composition locals. It also maps the palette onto Material Colors. Custom components
 * read LocalColorPalette, while Material components read MaterialTheme.colors.
 */
package app.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.Colors
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

@Composable
fun VelmeriaTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val colorPalette = if (darkTheme) darkColorPalette() else lightColorPalette()
    val typography = defaultTypography()

    CompositionLocalProvider(
        LocalColorPalette provides colorPalette,
        LocalTypography provides typography,
    ) {
        MaterialTheme(
            colors = toMaterialColors(!darkTheme, colorPalette),
            content = content,
        )
    }
}

/**
 * isLight is the opposite of darkTheme. All four primary and secondary slots use accent, and every
 * "on" color uses textPrimary.
 */
private fun toMaterialColors(isLight: Boolean, palette: VelmeriaColors): Colors =
    Colors(
        primary = palette.accent,
        primaryVariant = palette.accent,
        secondary = palette.accent,
        secondaryVariant = palette.accent,
        background = palette.background0,
        surface = palette.background1,
        error = palette.critical,
        onPrimary = palette.textPrimary,
        onSecondary = palette.textPrimary,
        onBackground = palette.textPrimary,
        onSurface = palette.textPrimary,
        onError = palette.textPrimary,
        isLight = isLight,
    )
