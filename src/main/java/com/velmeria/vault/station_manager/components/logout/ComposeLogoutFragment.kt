/*
 * Runs the logout flow and shows its progress. When the view is created it stops sync and then
 * starts logout through the view model. The screen is drawn from logoutViewModel.uiState, and user
 * actions go back through logoutViewModel::onAction. Both view models share the same appComps,
 * taken from the logout view model. A Logout event from the view model's event flow sends the user
 * to the start destination.
 */
package com.velmeria.vault.station_manager.components.logout

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.fragment.compose.content
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.fragment.findNavController
import app.common.SMViewModelFactory
import app.station.StationSourceAdapter
import app.theme.SMTheme
import app.ui.scaffold.ScaffoldHost
import com.velmeria.vault.station_manager.NavHistory
import com.velmeria.vault.station_manager.components.library.sync.PollingSyncScheduler
import com.velmeria.vault.station_manager.components.library.sync.SyncViewModel

class ComposeLogoutFragment : Fragment() {
	private val logoutViewModel: LogoutViewModel by viewModels(factoryProducer = { SMViewModelFactory { handle, appComps -> LogoutViewModel(appComps, handle) } })
	/**
	 * Scoped to the activity, so other fragments of the same activity share this instance. The
	 * factory runs only when none exists yet, and reading logoutViewModel.appComps there creates
	 * the fragment-scoped logout view model first.
	 */
	private val syncViewModel: SyncViewModel by activityViewModels(
		factoryProducer = {
			SMViewModelFactory { _, _ ->
				SyncViewModel(
					appComps = logoutViewModel.appComps,
					PollingSyncScheduler(logoutViewModel.appComps),
					backgroundSyncScheduler = StationSourceAdapter(logoutViewModel.appComps.context),
				)
			}
		},
	)

	/**
	 * collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
	 * screen stops taking state updates while hidden.
	 */
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ComposeView = content {
		val uiState by logoutViewModel.uiState.collectAsStateWithLifecycle()
		// Only LogoutEvent.Logout is acted on here; any other event from the flow is ignored by
		// this handler.
		ScaffoldHost(logoutViewModel.eventFlow) { event ->
			if (event == LogoutEvent.Logout) {
				NavHistory.navigateToStart(findNavController(), requireContext())
			}
		}
		SMTheme {
			LogoutScreen(
				uiState,
				onAction = logoutViewModel::onAction,
			)
		}
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// Sync stops before logout begins, so no polling sync runs while logout is in progress.
		// Both calls repeat whenever this fragment's view is created again; the view model runs
		// the logout once.
		syncViewModel.stopSync()
		logoutViewModel.logout()
	}
}
