/*
 * Immutable state for the settings dialog: the viewer settings shown, whether saving is allowed
 * and the dialog style, plus two fixed groups of menu item types.
 */
package app.settings

import com.pspdfkit.configuration.page.PageLayoutMode
import com.pspdfkit.configuration.page.PageScrollDirection
import com.pspdfkit.configuration.page.PageScrollMode
import com.pspdfkit.configuration.settings.SettingsMenuItemType
import com.pspdfkit.configuration.theming.ThemeMode

import java.util.EnumSet

/**
 * Defaults are vertical continuous scrolling, auto layout, the default theme, a zero timeout, no
 * visible menu items and every snapping option off.
 */
internal data class SettingsState(
    val options: ViewerSettings = ViewerSettings(
        PageScrollDirection.VERTICAL,
        PageScrollMode.CONTINUOUS,
        PageLayoutMode.AUTO,
        ThemeMode.DEFAULT,
        0,
        EnumSet.noneOf(SettingsMenuItemType::class.java),
        false,
        false,
        false,
    ),
    val saveEnabled: Boolean = false,
    val theme: SettingsDialogStyle? = null,
) {
    // Menu list groups
    val scrollMenuItems = setOf(
        SettingsMenuItemType.PAGE_TRANSITION,
        SettingsMenuItemType.PAGE_LAYOUT,
        SettingsMenuItemType.SCROLL_DIRECTION,
    )

    /**
     * Declared in the class body, so neither group takes part in the generated equals, hashCode or
     * copy.
     */
    val themeMenuItems = setOf(
        SettingsMenuItemType.THEME,
        SettingsMenuItemType.SCREEN_AWAKE,
    )

    companion object
}
