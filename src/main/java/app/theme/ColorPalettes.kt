package app.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * This is the fallback when no provider is in scope. Every slot is Unspecified, so use outside the
 * theme shows up plainly. A static local recomposes the whole subtree when the value changes.
 */
val LocalColorPalette = staticCompositionLocalOf { VelmeriaColors(
    Color.Unspecified,
    Color.Unspecified,
    Color.Unspecified,
    Color.Unspecified,
    Color.Unspecified,
    Color.Unspecified,
    Color.Unspecified,
    Color.Unspecified,
    Color.Unspecified,
    Color.Unspecified,
    Color.Unspecified,
    Color.Unspecified,
    Color.Unspecified,
    Color.Unspecified,
    Color.Unspecified,
    Color.Unspecified,
    Color.Unspecified,
    Color.Unspecified,
    Color.Unspecified,
    Color.Unspecified,
    Color.Unspecified,
)
}

/**
 * Arguments are positional, so their order follows VelmeriaColors' parameter order. Values are
 * 0xAARRGGBB. For example, 0xCC alpha is 204/255, about 80% opacity.
 */
fun darkColorPalette() = VelmeriaColors(
    Color(0xFFFFFFFF),
    Color(0xCCC7C7CF),
    Color(0x99EBEBF5),
    Color(0x4D3C3C43),
    Color(0xFF000000),
    Color(0xFF333234),
    Color(0xFF242325),
    Color(0xFF1C1B1D),
    Color(0xF01D1D1D),
    Color(0x3D767680),
    Color(0x99EBEBF5),
    Color(0x3D767680),
    Color(0xA6909092),
    Color(0xFF38383A),
    Color(0xFF4A4034),
    Color(0xFF262C34),
    Color(0xFF39312C),
    Color(0xFFF9712C),
    Color(0xFF03C451),
    Color(0xFFF68A11),
    Color(0xFFDC0B0C),
)

/**
 * This needs the same 21 positional slots as darkColorPalette. The last four status colors are
 * identical in both palettes.
 */
fun lightColorPalette() = VelmeriaColors(
    Color(0xFF000000),
    Color(0xCC464651),
    Color(0x993C3C43),
    Color(0x4D3C3C43),
    Color(0xFFFFFFFF),
    Color(0xFFFFFFFF),
    Color(0xFFF0F0F0),
    Color(0xFFF6F6F6),
    Color(0xF0F6F6F6),
    Color(0x1F767680),
    Color(0x993C3C43),
    Color(0x1F767680),
    Color(0x423C3C43),
    Color(0xFFC6C6C8),
    Color(0xFFFFF5E7),
    Color(0xFFF4F9FF),
    Color(0xFFFFF3EA),
    Color(0xFFF9712C),
    Color(0xFF03C451),
    Color(0xFFF68A11),
    Color(0xFFDC0B0C),
)
