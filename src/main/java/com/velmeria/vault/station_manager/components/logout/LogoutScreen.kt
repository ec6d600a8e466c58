/*
 * Shows the wait screen during logout: a logo and a spinner centred vertically, plus a confirm
 * alert whenever the state holds an error. The state is read only. The one user input, confirming
 * the alert, reaches the caller as LogoutAction.AlertConfirmed.
 */
package com.velmeria.vault.station_manager.components.logout

import alert.LogoutUiState
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import app.ui.components.ConfirmAlert
import app.ui.support.withTestTag
import com.velmeria.vault.station_manager.R

@Composable
fun LogoutScreen(
	uiState: LogoutUiState,
	onAction: (LogoutAction) -> Unit,
) {
	Column(
		verticalArrangement = Arrangement.Top,
		horizontalAlignment = Alignment.Start,
		modifier = Modifier.fillMaxSize(),
	) {
		// This weighted spacer and the one below split the leftover height equally, which keeps
		// the logo and spinner vertically centred on any screen size.
		Spacer(modifier = Modifier.weight(1f))
		// The same "LogoHeader" string serves as the accessibility description and the test tag
		// that UI tests look up.
		Image(
			imageVector = ImageVector.vectorResource(R.drawable.ic_velmeria_vault_color_white_128),
			contentDescription = "LogoHeader",
			modifier = Modifier
				.align(Alignment.CenterHorizontally)
				.wrapContentSize()
				.padding(5.dp)
				.withTestTag("LogoHeader"),
		)
		Spacer(modifier = Modifier.height(10.dp))
		// The spinner has no condition, so it stays visible even while an error alert is shown.
		CircularProgressIndicator(
			modifier = Modifier
				.align(Alignment.CenterHorizontally)
				.withTestTag("LoadingIndicator"),
		)
		Spacer(modifier = Modifier.weight(1F))
		// The alert appears only while error is non-null.
		uiState.error?.also { alert ->
			ConfirmAlert(alert.title, alert.message, alert.confirmText, onConfirm = { onAction(LogoutAction.AlertConfirmed) })
		}
	}
}
