/*
 * Holds composable lambdas that render fixed sample states of the settings screen, plus one
 * standalone row that shows a cog icon beside the station label. Each screen lambda builds a
 * FenroNiaState with hard-coded user, vault, station, domain and version values. It passes that
 * state to SettingsScreen with an empty trailing lambda, so any event the screen emits is dropped.
 * The variants differ only in name length and in whether a ConfirmDialogData is set, which decides
 * whether a confirmation dialog is drawn.
 */
package app.fenronia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import app.fenronia.model.ConfirmDialogData
import app.fenronia.model.DialogAction
import app.fenronia.model.FenroNiaState
import app.theme.AppTheme
import com.velmeria.vault.station_manager.R

object SettingsScreenLambdas {

    /**
     * Lays the icon and label out left to right, vertically centered, across the full available
     * width; unlike the other lambdas it does not call SettingsScreen.
     */
    val stationRowLambda: @Composable () -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The null content description leaves the icon out of accessibility output, so the
            // label text alone names the row; tinting with the theme text color keeps icon and
            // label the same color.
            Icon(
                imageVector = ImageVector.vectorResource(id = R.drawable.ic_cog),
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                tint = AppTheme.colors.text
            )
            // Fixed 10dp gap between the 26dp icon and the label.
            Spacer(Modifier.width(10.dp))
            Text(text = stringResource(id = R.string.station), color = AppTheme.colors.text)
        }
    }

    val manufacturingStationLambda: @Composable () -> Unit = {
        val state = FenroNiaState(
            userName = "admin@mail.example",
            vaultName = "Test Vault 1",
            stationName = "Manufacturing Station",
            vaultDomain = "SDEV-1000",
            versionName = "v24.3.1-1"
        )

        SettingsScreen(state) {}
    }

    /**
     * Same values as the manufacturing state except for longer vault and station names, so the
     * screen is drawn with text that may not fit on one line.
     */
    val longNameStationLambda: @Composable () -> Unit = {
        val state = FenroNiaState(
            userName = "admin@mail.example",
            vaultName = "Test Vault 1 really long vault name",
            stationName = "Manufacturing Station really long name",
            vaultDomain = "SDEV-1000",
            versionName = "v24.3.1-1"
        )

        SettingsScreen(state) {}
    }

    /**
     * A non-null dialog renders the confirmation dialog on top of the settings screen.
     */
    val switchStationsLambda: @Composable () -> Unit = {
        val state = FenroNiaState(
            userName = "admin@mail.example",
            vaultName = "Test Vault 1",
            stationName = "Manufacturing Station",
            vaultDomain = "SDEV-1000",
            versionName = "v24.3.1-1",
            dialog = ConfirmDialogData(
                title = "Switch Stations",
                message = "Switching Stations will delete all synced documents and data on this device.\n\nDo you want to continue?",
                confirmLabel = "continue",
                cancelLabel = "Cancel",
                onResult = DialogAction.Logout
            )
        )

        SettingsScreen(state) {}
    }

    /**
     * Differs from the station switch variant only in the dialog's title, message and lowercase
     * cancel label.
     */
    val logoutLambda: @Composable () -> Unit = {
        val state = FenroNiaState(
            userName = "admin@mail.example",
            vaultName = "Test Vault 1",
            stationName = "Manufacturing Station",
            vaultDomain = "SDEV-1000",
            versionName = "v24.3.1-1",
            dialog = ConfirmDialogData(
                title = "Log out?",
                message = "Logging out will delete all synced documents and data on this device.\n\nDo you want to continue?",
                confirmLabel = "continue",
                cancelLabel = "cancel",
                onResult = DialogAction.Logout
            )
        )

        SettingsScreen(state) {}
    }
}
