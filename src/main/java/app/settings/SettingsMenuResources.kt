/*
 * Maps page layout, scroll direction, scroll mode and menu item types to the drawable and string
 * resource IDs the settings menu shows. Values without their own branch fall back to a general
 * choice: the automatic layout icon, or the vertical icon and label. Item types with no branch
 * give 0, which is never a valid Android resource ID. The icon and label that depend on state read
 * the current options from SettingsState.
 */
package app.settings

import com.pspdfkit.R
import com.pspdfkit.configuration.page.PageLayoutMode
import com.pspdfkit.configuration.page.PageScrollDirection
import com.pspdfkit.configuration.page.PageScrollMode
import com.pspdfkit.configuration.settings.SettingsMenuItemType

internal fun PageLayoutMode.getLayoutIcon() = when (this) {
    PageLayoutMode.SINGLE -> R.drawable.pspdf__ic_settings_single_layout
    PageLayoutMode.DOUBLE -> R.drawable.pspdf__ic_settings_double_layout
    else -> R.drawable.pspdf__ic_settings_automatic_layout
}

internal fun PageScrollDirection.getScrollDirectionIcon() = when (this) {
    PageScrollDirection.HORIZONTAL -> R.drawable.pspdf__ic_settings_horizontal
    else -> R.drawable.pspdf__ic_settings_vertical
}

/**
 * Only the three listed item types have a title; the caller has to check for 0 before loading the
 * resource.
 */
internal fun SettingsMenuItemType.getMenuItemTitle() = when (this) {
    SettingsMenuItemType.PAGE_TRANSITION -> R.string.pspdf__settings_menu_page_transition
    SettingsMenuItemType.PAGE_LAYOUT -> R.string.pspdf__settings_menu_page_layout
    SettingsMenuItemType.SCROLL_DIRECTION -> R.string.pspdf__settings_menu_scroll_direction
    else -> 0
}

/**
 * Per-page mode has one icon whatever the direction. For any other mode the icon follows the
 * state's current direction: HORIZONTAL gives the continuous-horizontal icon, and every other
 * direction gives the vertical one.
 */
internal fun SettingsState.getScrollModeIcon(scrollMode: PageScrollMode) = when (scrollMode) {
    PageScrollMode.PER_PAGE -> R.drawable.pspdf__ic_settings_jump
    else -> when (options.scrollDirection) {
        PageScrollDirection.HORIZONTAL -> R.drawable.pspdf__ic_settings_continuous_horizontal
        else -> R.drawable.pspdf__ic_settings_continuous_vertical
    }
}

/**
 * Labels the value currently chosen for an item, taken from the state's options rather than passed
 * in. For example, PAGE_LAYOUT with layoutMode DOUBLE gives the double label.
 */
internal fun SettingsState.getMenuItemValue(type: SettingsMenuItemType) = when (type) {
    SettingsMenuItemType.PAGE_TRANSITION -> when (options.scrollMode) {
        PageScrollMode.PER_PAGE -> R.string.pspdf__settings_menu_jump
        else -> R.string.pspdf__settings_menu_continuous
    }
    SettingsMenuItemType.PAGE_LAYOUT -> when (options.layoutMode) {
        PageLayoutMode.SINGLE -> R.string.pspdf__settings_menu_single
        PageLayoutMode.DOUBLE -> R.string.pspdf__settings_menu_double
        else -> R.string.pspdf__settings_menu_auto
    }
    SettingsMenuItemType.SCROLL_DIRECTION -> when (options.scrollDirection) {
        PageScrollDirection.HORIZONTAL -> R.string.pspdf__settings_menu_horizontal
        else -> R.string.pspdf__settings_menu_vertical
    }
    else -> 0
}
