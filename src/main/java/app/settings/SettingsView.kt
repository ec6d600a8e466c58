/*
 * Lays out the settings screen as a top bar above a scrolling list that holds presets, viewer
 * options, theme settings and the preset list, in that order. SettingsView gathers context,
 * density, colors, padding, font and dialog style, narrows the scroll and theme menu items to the
 * visible ones, and hands everything to addItems. Each group gets the same update callback, so a
 * change in any section reaches the caller as a ViewerSettings.
 */
package app.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.DeviceFontFamilyName
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import com.pspdfkit.R
import com.pspdfkit.compose.theme.SettingsColorScheme
import com.pspdfkit.compose.theme.UiTheme
import com.pspdfkit.configuration.settings.SettingsMenuItemType
import com.pspdfkit.internal.utilities.S_2
import kotlinx.coroutines.CoroutineScope

@Composable
fun SettingsView(
    settingsState: SettingsState,
    settingsTopBar: @Composable () -> Unit,
    updateOptions: (ViewerSettings) -> Unit
) {
    val context = LocalContext.current
    val listState = rememberLazyListState()
    // The coroutine scope and the list state are created here, but only the preset list group
    // receives them.
    val coroutineScope = rememberCoroutineScope()
    val density = LocalDensity.current
    val settingsColorScheme = UiTheme.colors.settingsColorScheme
    // Padding comes from the popup window padding dimension, which getDimension returns in pixels,
    // together with the current density. The same Float goes to three of the groups.
    val padding = S_2.b(context.resources.getDimension(R.dimen.pspdf__settings_mode_popup_window_padding), density)
    // The intersection keeps only entries that are both visible in the options and part of the
    // scroll group; if visibleItems is empty, this set is empty too.
    val filteredScrollMenuItems: Set<SettingsMenuItemType> =
        settingsState.options.visibleItems intersect settingsState.scrollMenuItems
    val filteredThemeMenuItems: Set<SettingsMenuItemType> =
        settingsState.options.visibleItems intersect settingsState.themeMenuItems
    val fontFamily = FontFamily(
        Font(
            DeviceFontFamilyName("sans-serif-medium"),
            weight = FontWeight.Medium
        )
    )
    // A theme set on the state takes precedence; otherwise a default style is built from the
    // context on every composition.
    val settingsDialogStyle = settingsState.theme ?: SettingsDialogStyle(context)

    Column(
        modifier = Modifier.background(settingsColorScheme.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        settingsTopBar()

        // weight(1f) gives the list the height left under the top bar, so the list scrolls instead
        // of pushing the column past its bounds.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .background(settingsColorScheme.background),
            state = listState
        ) {
            addItems(
                settingsState,
                updateOptions,
                filteredScrollMenuItems,
                padding,
                context,
                density,
                settingsColorScheme,
                fontFamily,
                settingsDialogStyle,
                filteredThemeMenuItems,
                coroutineScope,
                listState
            )
        }
    }
}

/**
 * Adds one list item per group in a fixed order, with presets first and the preset list last.
 */
private fun LazyListScope.addItems(
    settingsState: SettingsState,
    updateOptions: (ViewerSettings) -> Unit,
    filteredScrollMenuItems: Set<SettingsMenuItemType>,
    padding: Float,
    context: Context,
    density: Density,
    settingsColorScheme: SettingsColorScheme,
    fontFamily: FontFamily,
    settingsDialogStyle: SettingsDialogStyle,
    filteredThemeMenuItems: Set<SettingsMenuItemType>,
    coroutineScope: CoroutineScope,
    listState: LazyListState
) {
    // with puts the PresetsItemContent in scope so that its LazyItemScope extension can be called
    // inside the item lambda.
    item { with(PresetsItemContent(settingsState, updateOptions)) { presetsItem() } }
    item {
        ViewerOptionsItemContent(
            filteredScrollMenuItems,
            padding,
            context,
            density,
            settingsColorScheme,
            fontFamily,
            settingsDialogStyle,
            settingsState,
            updateOptions
        )
    }
    item {
        SettingsItemContent(
            filteredThemeMenuItems,
            padding,
            settingsState,
            updateOptions,
            context,
            density,
            settingsColorScheme,
            fontFamily
        ).renderItems()
    }
    item {
        PresetListItemContent(
            padding,
            settingsState,
            updateOptions,
            coroutineScope,
            listState
        )
    }
}
