/*
 * Reads the settings dialog's themed values once, at construction, into plain read-only
 * properties. Two typed arrays are used one after the other: the dialog attributes from the theme,
 * then the mode picker item attributes resolved through a theme attribute with a default style.
 * Kotlin runs property initializers and init blocks in the order they are declared. Each array is
 * recycled in an init block placed after every property that reads it. Attributes the theme leaves
 * unset fall back to the defaults given inline.
 */
package app.settings

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

import com.pspdfkit.R

internal class SettingsDialogStyle(context: Context) {
    private val styleArray = context.theme.obtainStyledAttributes(R.styleable.pspdf__SettingsDialog)

    val horizontalDrawable: Drawable? =
        styleArray.getDrawable(R.styleable.pspdf__SettingsDialog_pspdf__settings_preset_still_image_horizontal)
    val verticalDrawable: Drawable? =
        styleArray.getDrawable(R.styleable.pspdf__SettingsDialog_pspdf__settings_preset_still_image_vertical)
    /**
     * getDimension converts a themed value to pixels, but the fallbacks 3f and 1f are returned as
     * they are, as raw pixels with no density scaling.
     */
    val selectedBorderWidth: Float = styleArray.getDimension(
        R.styleable.pspdf__SettingsDialog_pspdf__settings_preset_selected_border_width,
        3f,
    )
    val unselectedBorderWidth: Float = styleArray.getDimension(
        R.styleable.pspdf__SettingsDialog_pspdf__settings_preset_unselected_border_width,
        1f,
    )
    /**
     * When the theme sets no URL, the hard-coded page is used, so this property and the horizontal
     * one are never null.
     */
    val verticalAnimationUrl: String =
        styleArray.getString(R.styleable.pspdf__SettingsDialog_pspdf__settings_preset_animation_url_vertical)
            ?: "https://appassets.androidplatform.net/assets/pspdfkit/settings-animations/vertical-single-scroll-light.html"
    val horizontalAnimationUrl: String =
        styleArray.getString(R.styleable.pspdf__SettingsDialog_pspdf__settings_preset_animation_url_horizontal)
            ?: "https://appassets.androidplatform.net/assets/pspdfkit/settings-animations/horizontal-single-scroll-light.html"

    /**
     * Moving this block above the properties that read styleArray would make them read from an
     * array that is already recycled.
     */
    init {
        styleArray.recycle()
    }

    /**
     * With no attribute set, values come from the style that pspdf__settingsModePickerItemStyle
     * names in the theme, or from the default style when the theme does not set it.
     */
    private val itemStyleArray = context.theme.obtainStyledAttributes(
        null,
        R.styleable.pspdf__SettingsModePickerItem,
        R.attr.pspdf__settingsModePickerItemStyle,
        R.style.PSPDFKit_SettingsModePickerItem,
    )

    /**
     * Stays nullable because ContextCompat.getColorStateList can itself return null.
     */
    val itemTint: ColorStateList? =
        itemStyleArray.getColorStateList(R.styleable.pspdf__SettingsModePickerItem_pspdf__itemTint)
            ?: ContextCompat.getColorStateList(context, R.color.pspdf__settings_mode_picker_item)
    val ignoreTint: Boolean =
        itemStyleArray.getBoolean(R.styleable.pspdf__SettingsModePickerItem_pspdf__ignoreTint, false)

    init {
        itemStyleArray.recycle()
    }
}
