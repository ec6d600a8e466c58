/*
 * Builds the inspector views for editing text in content-editing mode: font family, font size,
 * line spacing and font color. Each create method picks the entry to preselect from the current
 * style. When no listed entry matches, the value is passed on as a custom one instead. Each view's
 * callback is wired to a setter on the formatter it was given, so every pick goes straight into
 * that formatter. Context, fill-color settings and the system font repository are read once, when
 * the factory is constructed.
 */
package com.pspdfkit.internal.views.inspector.contentediting

import android.content.Context
import android.graphics.Typeface
import android.view.View
import androidx.annotation.ColorInt
import com.pspdfkit.contentediting.ContentEditingFillColorConfiguration
import com.pspdfkit.internal.LicenseManager
import com.pspdfkit.internal.contentediting.models.ContentEditingStyle
import com.pspdfkit.internal.contentediting.models.FontFamilyEntry
import com.pspdfkit.internal.fonts.StandardFont
import com.pspdfkit.internal.ui.fonts.FontRepository
import com.pspdfkit.internal.utilities.MathUtils
import com.pspdfkit.internal.views.contentediting.ContentEditingFormatter
import com.pspdfkit.ui.fonts.Font
import com.pspdfkit.ui.inspector.PropertyInspectorView
import com.pspdfkit.ui.inspector.views.ColorPickerInspectorDetailView
import com.pspdfkit.ui.inspector.views.ColorPickerInspectorView
import com.pspdfkit.ui.inspector.views.ContentEditingFontNamesPickerView
import com.pspdfkit.ui.inspector.views.ContentEditingFontSizesPickerView
import com.pspdfkit.ui.inspector.views.ContentEditingLineSpacingPickerView
import com.pspdfkit.ui.inspector.views.CustomColorPickerInspectorDetailView
import com.pspdfkit.ui.inspector.views.FontPickerInspectorView
import com.pspdfkit.ui.special_mode.controller.ContentEditingController

class ContentEditingPickerFactory(private val controller: ContentEditingController) {
    /**
     * requireContext throws if the controller's fragment is not attached, so the factory must be
     * created while it is.
     */
    private val context: Context = controller.fragment.requireContext()
    private val fillColorConfiguration: ContentEditingFillColorConfiguration =
        controller.fragment.contentEditingConfiguration
    private val systemFontManager: FontRepository = LicenseManager.getSystemFontManager()

    fun createFontNamesPicker(
        faceListEntries: List<FontFamilyEntry>,
        currentFormatter: ContentEditingFormatter,
        preselectStyle: ContentEditingStyle?
    ): View {
        return createFontFacePicker(
            faceListEntries,
            { input -> applyFaceName(currentFormatter, input) },
            preselectStyle
        )
    }

    private fun applyFaceName(formatter: ContentEditingFormatter, input: Font) {
        formatter.setFaceName(input.name)
    }

    fun createFontSizesPicker(
        currentFormatter: ContentEditingFormatter,
        preselectStyle: ContentEditingStyle?
    ): View {
        val fontSizes = currentFormatter.availableFontSizes
        val preselect = preselectStyle?.fontSizeText

        // Matching compares the text of each Int size with the style's size text. A style size of
        // "12" selects 12 when it is listed, while "12.5" matches nothing and is passed on as the
        // custom size.
        val preselectedFontSize = if (preselectStyle != null && preselect != null)
            fontSizes.find { it.toString() == preselect }
        else
            null
        // With no style both values stay null, so nothing is preselected and no custom size is
        // shown.
        val customFontSize =
            if (preselectedFontSize != null || preselectStyle == null) null else preselectStyle.fontSizeText

        return ContentEditingFontSizesPickerView(
            context,
            fontSizes,
            preselectedFontSize,
            customFontSize
        ) {
            applyFontSize(currentFormatter, it)
        }
    }

    private fun applyFontSize(formatter: ContentEditingFormatter, input: Int) {
        formatter.setFontSize(input)
    }

    fun createLineSpacingPicker(
        currentFormatter: ContentEditingFormatter,
        preselectLineSpacing: Float?
    ): View {
        // This is the fixed set of offered spacings; any other value reaches the picker only as a
        // custom entry.
        val lineSpacings = listOf(1.0f, 1.15f, 1.5f, 2.0f)

        // Floats are compared with MathUtils.floatEquals rather than ==. A stored 1.15 selects the
        // listed 1.15, while 1.3 matches nothing and becomes the custom spacing.
        val preselectedFontSize =
            preselectLineSpacing?.let { lineSpacings.find { item -> MathUtils.floatEquals(item, it) } }
        val customLineSpacing =
            if (preselectedFontSize != null) null else preselectLineSpacing

        return ContentEditingLineSpacingPickerView(
            context,
            lineSpacings,
            preselectedFontSize,
            customLineSpacing
        ) {
            applyLineSpacing(currentFormatter, it)
        }
    }

    private fun applyLineSpacing(formatter: ContentEditingFormatter, lineSpacing: Float) {
        formatter.setLineSpacing(lineSpacing)
    }

    fun createColorPicker(
        currentFormatter: ContentEditingFormatter,
        preselectStyle: ContentEditingStyle?
    ): View {
        val customColorPickerEnabled = fillColorConfiguration.customColorPickerEnabled()
        val availableFillColors = fillColorConfiguration.availableFillColors
        val fontColor: Int? = preselectStyle?.fillColor

        // A style without a fill color falls back to the configured default fill color as the
        // initial selection.
        val view = createColorDetailView(
            customColorPickerEnabled,
            availableFillColors,
            fontColor ?: fillColorConfiguration.defaultFillColor
        )
        // The picked color Int goes straight to the formatter; the inspector view argument is
        // ignored.
        view.setOnColorPickedListener { _: PropertyInspectorView, i: Int ->
            applyFontColor(
                currentFormatter,
                i
            )
        }
        return view.view
    }

    private fun applyFontColor(
        formatter: ContentEditingFormatter,
        input: Int
    ) {
        formatter.setFontColor(input)
    }

    private fun createColorDetailView(
        customColorPickerEnabled: Boolean,
        availableColors: List<Int?>,
        @ColorInt defaultColor: Int
    ): ColorPickerInspectorView.ColorPickerDetailView {
        // The configuration decides between the picker that allows custom colors and the
        // fixed-palette one. Both take the same palette and initial color.
        return if (customColorPickerEnabled) {
            CustomColorPickerInspectorDetailView(context, availableColors, defaultColor)
        } else {
            ColorPickerInspectorDetailView(context, availableColors, defaultColor, false)
        }
    }

    private fun createFontFacePicker(
        faceListEntries: List<FontFamilyEntry>,
        listener: FontPickerInspectorView.FontPickerListener,
        preselectStyle: ContentEditingStyle?
    ): View {
        // Names the font repository reports as unsupported are dropped before any Font is built,
        // so they never appear in the list.
        val supportedNames = faceListEntries.filterNot { FontRepository.isUnsupportedFont(it.name) }

        val fontFamilies = supportedNames.map {
            val familyName = it.name

            // The first face the system font manager finds with a default typeface supplies the
            // typeface, wrapped under the family name rather than the face name.
            val fontFace =
                it.faces.firstNotNullOfOrNull { fontFace ->
                    systemFontManager.findFont(fontFace.name)?.takeIf { value ->
                        value.defaultTypeface != null
                    }?.let { font ->
                        Font(it.name, font.defaultTypeface ?: Typeface.DEFAULT)
                    }
                }

            // Without such a face, a standard font of that family name is tried. As a last resort
            // the family is listed with the default typeface.
            fontFace ?: StandardFont.fromName(familyName) ?: Font(
                familyName,
                Typeface.DEFAULT
            )
        }

        // When the style's font name is missing from the families, a Font for it is put at the
        // front and preselected.
        // Otherwise the family is matched by name, else the first family is used. With no
        // supported families, first() throws NoSuchElementException.
        val (preselectedFont, mutableFontFamilies) = if (preselectStyle != null && preselectStyle.isFontNameMissing) {
            val customFontFamily = Font(preselectStyle.getFontName(context))
            customFontFamily to listOf(customFontFamily) + fontFamilies
        } else {
            val selectedFont = preselectStyle?.let { formatterText ->
                fontFamilies.find { it.name == formatterText.getFontName(context) }
                    ?: fontFamilies.first()
            } ?: fontFamilies.first()
            selectedFont to fontFamilies
        }

        return ContentEditingFontNamesPickerView(
            context,
            mutableFontFamilies,
            preselectedFont,
            listener
        )
    }
}
