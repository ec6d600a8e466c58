/*
 * Renders a settings screen from one FenroNiaState snapshot and reports every user choice upward
 * as a SettingsEvent through a single onAction callback, keeping no state of its own.
 * SettingsScreen stacks a title bar, a details card, an optional confirmation dialog and a logout
 * card pinned near the bottom. The switch-station and logout buttons only send the matching
 * Clicked events. The actual switch or logout event is sent only from the dialog's confirm button.
 * Which event that is depends on settingsState.dialog and its onResult.
 */
package app.fenronia

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.IconButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.common.NoOpInteractionSource
import app.fenronia.model.DialogAction
import app.fenronia.model.FenroNiaState
import app.fenronia.model.SettingsEvent
import app.theme.AppTheme
import app.ui.components.ConfirmDialog
import app.ui.components.SettingsRowItem
import app.ui.components.SwitchStationsButton
import app.ui.components.TitleBar
import com.velmeria.vault.station_manager.R

/**
 * Main settings screen with Details and Logout sections
 */
@Composable
fun SettingsScreen(
    settingsState: FenroNiaState,
    onAction: (SettingsEvent) -> Unit
) {
    // The Column fills the screen so that the weighted Spacer below has leftover height to take.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppTheme.colors.background),
    ) {
        // Title Bar (left icon sends Back)
        TitleBar(
            title = stringResource(R.string.title_settings),
            onBackClick = { onAction(SettingsEvent.Back) },
            actionList = emptyList(),
            onActionClick = { },
            modifier = Modifier.fillMaxWidth(),
        )

        // Details Section
        DetailsSection(
            settingsState = settingsState,
            onAction = onAction
        )

        // Show confirmation dialog if needed
        settingsState.dialog?.takeIf { it.onResult != null }?.let { dialog ->
            ConfirmDialog(
                title = dialog.title,
                message = dialog.message,
                primaryButtonText = dialog.confirmLabel,
                secondaryButtonText = dialog.cancelLabel,
                onPrimaryActionClick = {
                    when (settingsState.dialog?.onResult) {
                        // The confirm button maps each onResult value to an event. Any value not
                        // listed here falls to the empty else branch, so pressing confirm sends
                        // nothing and the dialog stays as the state describes it.
                        DialogAction.SwitchStation -> {
                            onAction(SettingsEvent.SwitchStationConfirmed)
                        }
                        DialogAction.Logout -> {
                            onAction(SettingsEvent.LogoutConfirmed)
                        }
                        // For an Error dialog, confirm sends the same DismissDialog event as the
                        // cancel button, so both buttons simply close it.
                        DialogAction.Error -> {
                            onAction(SettingsEvent.DismissDialog)
                        }
                        else -> {}
                    }
                },
                onSecondaryActionClick = {
                    onAction(SettingsEvent.DismissDialog)
                }
            )
        }
        
        // weight(1f) takes all height the other children leave unused. That pushes LogoutSection
        // down to the bottom, with the fixed 27dp gap below it.
        Spacer(modifier = Modifier.weight(1f))

        // Logout Section
        LogoutSection(onAction = onAction)
        
        Spacer(modifier = Modifier.height(27.dp))
    }
}

/**
 * The station row shows the station name with the vault name in brackets, for example
 * "North (Test Vault)". Its button
 * sends SwitchStationClicked, and the switch is confirmed through the dialog.
 */
@Composable
fun DetailsSection(
    settingsState: FenroNiaState,
    onAction: (SettingsEvent) -> Unit
) {
    // Details section with multiple rows
    Surface(
        Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(horizontal = 20.dp, vertical = 12.dp),
        shape = RoundedCornerShape(10.0f.dp),
        color = AppTheme.colors.surface
    ) {
        // The details Column scrolls on its own. If the four rows ever exceed the height the card
        // is given, they scroll inside the card instead of being cut off.
        Column(modifier = Modifier
            .background(androidx.compose.ui.graphics.Color.Transparent)
            .verticalScroll(rememberScrollState())
        ) {
            // Username row
            SettingsRowItem(
                label = stringResource(R.string.settings_email),
                value = settingsState.userName
            )
            // Dividers sit only between rows, so the card has no line above the first row or below
            // the last.
            Divider()
            
            // Station row aka VaultName
            SettingsRowItem(
                label = stringResource(R.string.settings_station),
                value = "${settingsState.stationName} (${settingsState.vaultName})"
            ) {
                // The trailing lambda puts a button at the end of the station row. It only sends
                // SwitchStationClicked; the station changes only after SwitchStationConfirmed
                // comes from the dialog.
                SwitchStationsButton(onClick = {
                    onAction(SettingsEvent.SwitchStationClicked)
                })
            }
            Divider()
            
            // URL row
            SettingsRowItem(
                label = stringResource(R.string.settings_url),
                value = settingsState.vaultDomain
            )
            Divider()
            
            // Version row
            SettingsRowItem(
                label = stringResource(R.string.settings_version),
                value = settingsState.versionName
            )
        }
    }
}

/**
 * The card's height is fixed at 85dp, and the padding sits inside that height in the modifier
 * chain. After 12dp top and bottom, the visible card is 85 - 24 = 61dp tall, with 20dp of space at
 * each side.
 */
@Composable
fun LogoutSection(onAction: (SettingsEvent) -> Unit) {
    Surface(
        Modifier
            .fillMaxWidth()
            .height(85.dp)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        shape = RoundedCornerShape(10.0f.dp),
        color = AppTheme.colors.surface
    ) {
        // The row fills the card and centres the button vertically. Its 10dp side padding plus the
        // 10dp Spacer gives the label a 20dp left inset inside the card.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Spacer(Modifier.width(10.0f.dp))
            // The button spans the row's width, so the whole strip is clickable. Clicking only
            // sends LogoutClicked; logging out waits for LogoutConfirmed from the dialog.
            IconButton(
                onClick = {
                    onAction(SettingsEvent.LogoutClicked)
                },
                modifier = Modifier.fillMaxWidth(),
                interactionSource = NoOpInteractionSource(),
                content = {
                    Text(
                        text = stringResource(R.string.logout_action),
                        color = AppTheme.colors.text,
                    )
                }
            )
        }
    }
}
