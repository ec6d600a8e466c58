/*
 * Builds the Compose color schemes for the PDF UI and hands one to composable content. Each scheme
 * wraps, in Color, the ints that Y_2.a returns for a themed context, an attribute and sometimes a
 * color resource. defaultUiColorScheme puts together the toolbar, settings and document-info
 * schemes, and each of these reads LocalContext, so it can only run inside composition.
 * WithUiTheme then gives the chosen scheme to its content through LocalPdfColorScheme.
 * unspecifiedUiColorScheme is the counterpart that is not composable, and every color in it is
 * Color.Unspecified.
 */
package theme

import androidx.appcompat.view.ContextThemeWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.pspdfkit.R
import com.pspdfkit.compose.theme.DocumentInfoColorScheme
import com.pspdfkit.compose.theme.LocalPdfColorScheme
import com.pspdfkit.compose.theme.MainToolbarColors
import com.pspdfkit.compose.theme.SettingsColorScheme
import com.pspdfkit.compose.theme.ToolbarPopupColors
import com.pspdfkit.compose.theme.UiColorScheme
import com.pspdfkit.internal.configuration.theming.a_2
import com.pspdfkit.internal.utilities.Y_2

/**
 * The theme object comes from a_2(context).b(). Its a(), c() and d() ints become the toolbar
 * background, the text color and the title overlay color, and its b() value is used as the theme
 * resource id for the popup's context.
 */
@Composable
fun defaultMainToolbarColors(): MainToolbarColors {
    val context = LocalContext.current
    val theme = a_2(context).b()

    // The popup background is read against a platform ContextThemeWrapper built from theme.b(), so
    // colorBackground comes from that style rather than straight from the caller's context.
    // R.color.pspdf__color_white is also passed.
    val popupBackgroundColor = Y_2.a(
        android.view.ContextThemeWrapper(context, theme.b()),
        android.R.attr.colorBackground,
        R.color.pspdf__color_white
    )

    return MainToolbarColors(
        backgroundColor = Color(theme.a()),
        textColor = Color(theme.c()),
        popupColors = ToolbarPopupColors(
            backgroundColor = Color(popupBackgroundColor)
        ),
        activityToolbarTitleOverlayColor = Color(theme.d())
    )
}

/**
 * The arguments are positional, so their order must match the SettingsColorScheme constructor.
 * Only the background and divider lookups pass a color resource as a third argument.
 */
@Composable
fun defaultSettingsColorScheme(): SettingsColorScheme {
    val context = LocalContext.current
    return SettingsColorScheme(
        Color(
            Y_2.a(context, R.attr.pspdf__settings_selected_color)
        ),
        Color(
            Y_2.a(context, R.attr.pspdf__settings_preset_unselected_border_color)
        ),
        Color(
            Y_2.a(context, R.attr.pspdf__settings_preset_label_textcolor)
        ),
        Color(
            Y_2.a(
                context,
                android.R.attr.colorBackground,
                R.color.pspdf__color_white
            )
        ),
        Color(
            Y_2.a(
                context,
                R.attr.pspdf__settings_divider_color,
                R.color.pspdf__color_white
            )
        ),
        Color(
            Y_2.a(context, R.attr.pspdf__settings_section_title_textcolor)
        ),
        Color(
            Y_2.a(context, R.attr.pspdf__settings_section_label_textcolor)
        )
    )
}

/**
 * Each default is computed during composition only when the caller omits that argument. A caller
 * can replace one sub-scheme, for example only the toolbar, and keep the defaults for the other
 * two.
 */
@Composable
fun defaultUiColorScheme(
    mainToolbarColors: MainToolbarColors = defaultMainToolbarColors(),
    settingsColorScheme: SettingsColorScheme = defaultSettingsColorScheme(),
    documentInfoColorScheme: DocumentInfoColorScheme = defaultDocumentInfoColorScheme()
): UiColorScheme {
    return UiColorScheme(
        mainToolbar = mainToolbarColors,
        settingsColorScheme = settingsColorScheme,
        documentInfoColorScheme = documentInfoColorScheme
    )
}

@Composable
fun WithUiTheme(
    customTheme: UiColorScheme,
    content: @Composable () -> Unit
) {
    // Descendants inside content that read LocalPdfColorScheme get customTheme. Code outside this
    // call keeps whatever value was provided above it.
    CompositionLocalProvider(
        LocalPdfColorScheme provides customTheme
    ) {
        content()
    }
}

@Composable
fun defaultDocumentInfoColorScheme(): DocumentInfoColorScheme {
    val context = LocalContext.current
    // This uses the appcompat ContextThemeWrapper, unlike the platform one in
    // defaultMainToolbarColors. Its theme is the int Y_2.b returns for the outline view style
    // attribute and the PSPDFKit_OutlineView style, and all eight colors below are read against
    // this wrapper rather than the raw context.
    val outlineViewContextWrapper = ContextThemeWrapper(
        context,
        Y_2.b(
            context,
            R.attr.pspdf__outlineViewStyle,
            R.style.PSPDFKit_OutlineView
        )
    )
    // backgroundColor is the only lookup here without a color resource argument. The other seven
    // each pass one, for example pspdf__color_gray for the group icon.
    return DocumentInfoColorScheme(
        backgroundColor = Color(
            Y_2.a(
                outlineViewContextWrapper,
                R.attr.pspdf__backgroundColor
            )
        ),
        groupTitleTextColor = Color(
            Y_2.a(
                outlineViewContextWrapper,
                R.attr.pspdf__documentInfoGroupTitleTextColor,
                R.color.pspdf__document_info_group_title_text_color
            )
        ),
        itemTitleTextColor = Color(
            Y_2.a(
                outlineViewContextWrapper,
                R.attr.pspdf__documentInfoItemTitleTextColor,
                R.color.pspdf__document_info_item_title_text_color
            )
        ),
        itemValueTextColor = Color(
            Y_2.a(
                outlineViewContextWrapper,
                R.attr.pspdf__documentInfoItemValueTextColor,
                R.color.pspdf__document_info_item_value_text_color
            )
        ),
        itemValueHintTextColor = Color(
            Y_2.a(
                outlineViewContextWrapper,
                R.attr.pspdf__documentInfoItemValueHintTextColor,
                R.color.pspdf__document_info_item_value_hint_text_color
            )
        ),
        groupIconColor = Color(
            Y_2.a(
                outlineViewContextWrapper,
                R.attr.pspdf__documentInfoGroupIconColor,
                R.color.pspdf__color_gray
            )
        ),
        fabBackgroundColor = Color(
            Y_2.a(
                outlineViewContextWrapper,
                R.attr.pspdf__documentInfoFabBackgroundColor,
                R.color.pspdf__color
            )
        ),
        fabIconColor = Color(
            Y_2.a(
                outlineViewContextWrapper,
                R.attr.pspdf__documentInfoFabIconColor,
                R.color.pspdf__color_white
            )
        )
    )
}

fun unspecifiedUiColorScheme(): UiColorScheme {
    return UiColorScheme(
        mainToolbar = MainToolbarColors(
            backgroundColor = Color.Unspecified,
            textColor = Color.Unspecified,
            popupColors = ToolbarPopupColors(Color.Unspecified),
            activityToolbarTitleOverlayColor = Color.Unspecified
        ),
        settingsColorScheme = SettingsColorScheme(
            Color.Unspecified,
            Color.Unspecified,
            Color.Unspecified,
            Color.Unspecified,
            Color.Unspecified,
            Color.Unspecified,
            Color.Unspecified
        ),
        documentInfoColorScheme = DocumentInfoColorScheme(
            backgroundColor = Color.Unspecified,
            groupTitleTextColor = Color.Unspecified,
            itemTitleTextColor = Color.Unspecified,
            itemValueTextColor = Color.Unspecified,
            itemValueHintTextColor = Color.Unspecified,
            groupIconColor = Color.Unspecified,
            fabBackgroundColor = Color.Unspecified,
            fabIconColor = Color.Unspecified
        )
    )
}
