package app.settings

import com.pspdfkit.configuration.page.PageLayoutMode
import com.pspdfkit.configuration.page.PageScrollDirection
import com.pspdfkit.configuration.page.PageScrollMode
import com.pspdfkit.configuration.settings.SettingsMenuItemType
import com.pspdfkit.configuration.theming.ThemeMode

import java.io.Serializable
import java.util.EnumSet

/**
 * Mutable holder of the viewer settings: scroll direction, scroll mode, layout mode, theme,
 * screen timeout, visible menu items and snapping options. Since the class is mutable, [copy]
 * creates an independent copy, including the set of visible items.
 */
open class ViewerSettings(
    var scrollDirection: PageScrollDirection,
    var scrollMode: PageScrollMode,
    var layoutMode: PageLayoutMode,
    var themeMode: ThemeMode,
    var screenTimeoutMillis: Long,
    val visibleItems: EnumSet<SettingsMenuItemType>,
    var snapToPoint: Boolean,
    var snapToSelf: Boolean,
    var showSmartGuides: Boolean,
) : Serializable {

    /**
     * Every other field is an enum, Long or Boolean, so only visibleItems needs cloning.
     */
    fun copy(): ViewerSettings = ViewerSettings(
        scrollDirection,
        scrollMode,
        layoutMode,
        themeMode,
        screenTimeoutMillis,
        visibleItems.clone(),
        snapToPoint,
        snapToSelf,
        showSmartGuides,
    )

    // Field-by-field comparison of all settings
    fun sameSettings(other: ViewerSettings) = (
        scrollDirection == other.scrollDirection &&
            scrollMode == other.scrollMode &&
            layoutMode == other.layoutMode &&
            themeMode == other.themeMode &&
            screenTimeoutMillis == other.screenTimeoutMillis &&
            visibleItems == other.visibleItems &&
            snapToPoint == other.snapToPoint &&
            snapToSelf == other.snapToSelf &&
            showSmartGuides == other.showSmartGuides
        )

    /**
     * visibleItems prints in enum declaration order, because that is how EnumSet iterates.
     */
    override fun toString(): String =
        "SettingsOptions(scrollDirection=" + scrollDirection + ", scrollMode=" + scrollMode +
            ", layoutMode=" + layoutMode + ", themeMode=" + themeMode +
            ", screenTimeoutMillis=" + screenTimeoutMillis + ", visibleItems=" + visibleItems +
            ", snapToPoint=" + snapToPoint + ", snapToSelf=" + snapToSelf +
            ", showSmartGuides=" + showSmartGuides + ")"
}
