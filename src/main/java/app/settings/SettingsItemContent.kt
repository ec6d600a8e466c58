/*
 * Renders the theme and keep-screen-on section of a settings list, showing only the rows whose
 * SettingsMenuItemType is in items. Each control reads its current value from state.options and,
 * when used, passes a modified copy of those options to onChange instead of changing state itself.
 * The caller decides whether to store that copy, so the UI changes only once a new state arrives.
 * The theme row pairs a label for the current mode with one selectable circle per ThemeMode entry,
 * and the screen-awake switch maps its Boolean onto the screen timeout.
 */
package app.settings

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pspdfkit.R
import com.pspdfkit.compose.theme.SettingsColorScheme
import com.pspdfkit.configuration.settings.SettingsMenuItemType
import com.pspdfkit.configuration.theming.ThemeMode
import com.pspdfkit.internal.utilities.B_2
import com.pspdfkit.internal.utilities.S_2

@Composable
internal fun LazyItemScope.SettingsItemContent(
    items: MutableSet<SettingsMenuItemType>,
    spacing: Dp,
    state: SettingsState,
    onChange: (ViewerSettings) -> Unit,
    context: Context,
    density: Density,
    colorScheme: SettingsColorScheme,
    fontFamily: FontFamily,
) {
    // With an empty set the whole section, trailing divider included, is left out.
    if (items.isNotEmpty()) {
        Column(modifier = Modifier.padding(vertical = spacing)) {
            if (items.contains(SettingsMenuItemType.THEME)) {
                Row(
                    modifier = Modifier.padding(end = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Weight 1 gives the title column all width left over after the fixed 48 dp
                    // theme buttons, which pushes those buttons to the row's end.
                    Column(modifier = Modifier.weight(1f)) {
                        // Derived from a dimension resource and the current density, this margin
                        // separates the title from the current-mode label below it.
                        val themeTextMarginBottom = S_2.b(
                            context.resources.getDimension(
                                R.dimen.pspdf__settings_mode_section_title_margin_bottom,
                            ),
                            density,
                        )

                        Text(
                            text = B_2.a(context, R.string.pspdf__settings_menu_theme),
                            modifier = Modifier.padding(start = spacing, end = spacing, bottom = themeTextMarginBottom),
                            fontSize = 16.sp,
                            fontFamily = fontFamily,
                            color = colorScheme.titleTextColor,
                        )

                        // Only DEFAULT shows the default label; every other mode falls back to the
                        // night label.
                        Text(
                            text = B_2.a(
                                context,
                                if (state.options.themeMode == ThemeMode.DEFAULT) {
                                    R.string.pspdf__settings_menu_default
                                } else {
                                    R.string.pspdf__settings_menu_night
                                },
                            ),
                            color = colorScheme.labelTextColor,
                            modifier = Modifier.padding(horizontal = spacing),
                        )
                    }

                    // Adds one 48 dp button and 8 dp of spacing per ThemeMode entry in enum order,
                    // so a new entry adds a button automatically.
                    ThemeMode.entries.forEach { themeMode ->
                        val themeModeDrawable = if (ThemeMode.DEFAULT == themeMode) {
                            R.drawable.pspdf__ic_settings_default_theme2
                        } else {
                            R.drawable.pspdf__ic_settings_night_theme2
                        }

                        // The selected ring goes only to the entry equal to the current mode.
                        val drawable = if (state.options.themeMode == themeMode) {
                            R.drawable.pspdf__ic_settings_selected_circular
                        } else {
                            R.drawable.pspdf__ic_settings_not_selected_circular
                        }

                        // The 40 dp button and the selection circle are centered in the same 48 dp
                        // box, and the circle is drawn after the button, so it sits on top.
                        Box(modifier = Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                            // The ring moves only after the caller feeds the new options back
                            // through state.
                            IconButton(
                                onClick = {
                                    applyThemeMode(onChange, state, themeMode)
                                },
                                modifier = Modifier.size(40.dp),
                            ) {
                                ThemeModeIcon(themeModeDrawable)
                            }

                            SettingsUiComponents.SettingsImageView(id = drawable)
                        }

                        Spacer(modifier = Modifier.width(8.dp))
                    }
                }
            }

            // This gap depends only on the set's size: any set of exactly two types gets 24 dp,
            // whichever two they are.
            if (items.size == 2) {
                Spacer(modifier = Modifier.height(24.dp))
            }

            if (items.contains(SettingsMenuItemType.SCREEN_AWAKE)) {
                // A timeout of Long.MAX_VALUE means the screen is kept on.
                val isChecked = state.options.screenTimeoutMillis == Long.MAX_VALUE
                // The trailing lambda receives the switch's new checked value.
                SettingsUiComponents.SettingsSwitch(isChecked, R.string.pspdf__settings_menu_keep_screen_on, spacing) {
                    applyScreenAwake(onChange, state, it)
                }
            }
        }

        // Drawn whenever items is non-empty, even if neither THEME nor SCREEN_AWAKE is in the set
        // and the column above holds only its padding.
        SettingsUiComponents.SettingsDivider()
    }
}

@Composable
private fun ThemeModeIcon(@DrawableRes id: Int) {
}

/**
 * Builds a copy of the current options with only themeMode replaced and hands it to onChange;
 * state.options itself is not assigned here.
 */
private fun applyThemeMode(
    onChange: (ViewerSettings) -> Unit,
    state: SettingsState,
    themeMode: ThemeMode,
) {
    onChange.invoke(
        state.options.copy().apply {
            this.themeMode = themeMode
        },
    )
}

/**
 * Checking writes Long.MAX_VALUE, and unchecking always writes 0, so an earlier finite timeout
 * such as 30000 is not restored when the switch is turned off.
 */
private fun applyScreenAwake(
    onChange: (ViewerSettings) -> Unit,
    state: SettingsState,
    isChecked: Boolean,
) {
    onChange.invoke(
        state.options.copy().apply {
            screenTimeoutMillis = if (isChecked) Long.MAX_VALUE else 0L
        },
    )
}
