/*
 * Maps the design system's palette and type scale onto the role names that screens use. Each read
 * of colors or typography takes the current value of its composition local and wraps it in a new
 * AppColors or AppTypography. The getters of these wrappers each return one slot, and many roles
 * share a slot. Invoking AppTheme hands its content to SMTheme. LocalTypography falls back to
 * defaultTypography when nothing provides it.
 */
package app.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Entry point to the palette and the type scale that VelmeriaTheme provides. `AppTheme { }` wraps
 * content in SMTheme.
 */
object AppTheme {
    /**
     * A fresh wrapper is made on each read, around the palette of the nearest LocalColorPalette
     * provider.
     */
    val colors: AppColors
        @Composable @ReadOnlyComposable get() = AppColors(LocalColorPalette.current)

    /**
     * Same pattern for text styles from LocalTypography; outside any provider these are the
     * defaultTypography() styles.
     */
    val typography: AppTypography
        @Composable @ReadOnlyComposable get() = AppTypography(LocalTypography.current)

    @Composable
    operator fun invoke(content: @Composable () -> Unit) = SMTheme(content)
}

/** The screens' color roles, each read from one VelmeriaColors slot. */
class AppColors(private val palette: VelmeriaColors) {
    /**
     * onPrimary below also reads background0, so content on the accent color takes the page
     * background color.
     */
    val background get() = palette.background0
    val surface get() = palette.background1
    /**
     * primary and accent are separate getters on the same slot; repointing one leaves the other on
     * accent.
     */
    val primary get() = palette.accent
    val accent get() = palette.accent
    val onPrimary get() = palette.background0
    /**
     * onBackground, onSurface, text, textPrimary, primaryText, title, content and valueText all
     * resolve to textPrimary; they are independent aliases.
     */
    val onBackground get() = palette.textPrimary
    val onSurface get() = palette.textPrimary
    val onSurfaceVariant get() = palette.textSecondary
    val error get() = palette.critical
    val divider get() = palette.separator
    val track get() = palette.separatorOpaque
    val text get() = palette.textPrimary
    val textPrimary get() = palette.textPrimary
    val primaryText get() = palette.textPrimary
    val title get() = palette.textPrimary
    val content get() = palette.textPrimary
    val valueText get() = palette.textPrimary
    /**
     * textSecondary, secondaryText and labelText share the textSecondary slot, as does
     * onSurfaceVariant.
     */
    val textSecondary get() = palette.textSecondary
    val secondaryText get() = palette.textSecondary
    val labelText get() = palette.textSecondary
    val icon get() = palette.iconForeground
    /**
     * scrim reads the text slot textQuaternary.
     */
    val scrim get() = palette.textQuaternary
    val selectedBackground get() = palette.listSelected
    /**
     * The tab strip uses background2 while the selected tab uses background0, so the selected tab
     * matches the page background.
     */
    val tabBackground get() = palette.background2
    val tabSelectedBackground get() = palette.background0
    val tabBorder get() = palette.separator
    /**
     * The title bar shares background1 with surface, and the search bar shares background2 with
     * the tab strip.
     */
    val titleBarBackground get() = palette.background1
    val searchBarBackground get() = palette.background2

    /**
     * Function forms of color roles: each returns the same slot as a property above. For example,
     * checkmarkTint and accent both give palette.accent.
     */
    fun categoryItemText(): Color = palette.textPrimary
    fun categoryCountText(): Color = palette.textSecondary
    fun categoryBarText(): Color = palette.textPrimary
    fun checkmarkTint(): Color = palette.accent
    /**
     * Disabled icons use textTertiary, while the icon property uses iconForeground.
     */
    fun disabledIconTint(): Color = palette.textTertiary
}

/** The screens' text roles, each read from one VelmeriaTypography style. */
class AppTypography(private val type: VelmeriaTypography) {
    /**
     * h6 maps to title2Default, which is 22.sp in defaultTypography.
     */
    val h6 get() = type.title2Default
    /**
     * title and titleMedium are both headline1Medium, 17.sp Medium by default.
     */
    val title get() = type.headline1Medium
    val titleMedium get() = type.headline1Medium
    /**
     * subtitle and subtitle1 both give subHeadline1Default, 15.sp by default.
     */
    val subtitle get() = type.subHeadline1Default
    val subtitle1 get() = type.subHeadline1Default
    /**
     * body, body1, valueStyle, textStyle() and itemTitle() give body1Default (16.sp). body2 and
     * bodyMedium give body2Default (14.sp).
     */
    val body get() = type.body1Default
    val body1 get() = type.body1Default
    val body2 get() = type.body2Default
    val bodyMedium get() = type.body2Default
    /**
     * button is headline2Medium: 16.sp like body, but Medium weight.
     */
    val button get() = type.headline2Medium
    /**
     * caption and labelSmall share label2Default, 12.sp by default.
     */
    val caption get() = type.label2Default
    val labelSmall get() = type.label2Default
    /**
     * labelLarge is the bold 13.sp label1Bold. tabTitle, labelStyle and label() use the regular
     * 13.sp label1Default.
     */
    val labelLarge get() = type.label1Bold
    val tabTitle get() = type.label1Default
    val labelStyle get() = type.label1Default
    val valueStyle get() = type.body1Default

    fun textStyle(): TextStyle = type.body1Default
    fun label(): TextStyle = type.label1Default
    fun itemTitle(): TextStyle = type.body1Default
}

/**
 * A static local: when the provided value changes, everything under the provider recomposes, not
 * only the readers.
 */
val LocalTypography = staticCompositionLocalOf { defaultTypography() }

/**
 * Only size, weight and style are set; font family, line height and color stay at the TextStyle
 * defaults. Sizes step from 28.sp down to 12.sp.
 */
fun defaultTypography() = VelmeriaTypography(
    title1Default = TextStyle(fontSize = 28.sp),
    title2Default = TextStyle(fontSize = 22.sp),
    display1Default = TextStyle(fontSize = 20.sp),
    display1Medium = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Medium),
    display2Default = TextStyle(fontSize = 18.sp),
    display2Bold = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Bold),
    headline1Default = TextStyle(fontSize = 17.sp),
    headline1Medium = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Medium),
    headline2Default = TextStyle(fontSize = 16.sp),
    headline2Medium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium),
    headline2Bold = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold),
    subHeadline1Default = TextStyle(fontSize = 15.sp),
    subHeadline1Medium = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium),
    subHeadline2Default = TextStyle(fontSize = 14.sp),
    subHeadline2Medium = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium),
    body1Default = TextStyle(fontSize = 16.sp),
    body2Default = TextStyle(fontSize = 14.sp),
    label1Default = TextStyle(fontSize = 13.sp),
    label1Bold = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Bold),
    label2Default = TextStyle(fontSize = 12.sp),
    label2Bold = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Bold),
    label2Italic = TextStyle(fontSize = 12.sp, fontStyle = FontStyle.Italic),
)
