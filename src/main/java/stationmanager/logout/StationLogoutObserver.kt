/*
 * Watches the data source's sync status stream and, when it reports one of the two logout
 * responses, sends the user to an error screen whose message is built from the stored sync errors.
 * syncStateFlow turns each status into a SyncResult, and it looks up displayable errors only for
 * logout responses. onCreate subscribes to that flow through ScaffoldHost for the lifecycle owner,
 * and handleForcedLogout builds the message, logs the action and navigates. For the record-removal
 * response, a station device refresh runs on the io dispatcher first, and navigation is then
 * posted to the main dispatcher.
 */
package stationmanager.logout

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavController
import app.common.DispatcherProvider
import app.ui.scaffold.ScaffoldHost
import app.station.state.ParsedSyncResponse
import app.station.state.SyncResult
import app.support2.syncErrorProperties
import app.sync.local.SyncDataSource
import app.sync.local.toDisplayableErrors
import app.ui.support.buildErrorText
import com.velmeria.vault.station_manager.NavHistory
import com.velmeria.vault.station_manager.R
import com.velmeria.vault.station_manager.objects.AppDependencies
import com.velmeria.vault.station_manager.objects.VaultStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.launch
import galnotro.GalnoTro

/**
 * navController is a function rather than a controller, so the controller is fetched each time
 * navigation happens, not when the observer is built.
 */
class StationLogoutObserver(private val appComps: AppDependencies,
                            private val dao: SyncDataSource,
                            private val coroutineScope: CoroutineScope,
                            private val dispatcherProvider: DispatcherProvider,
                            private val navController: () -> NavController) : DefaultLifecycleObserver {

    companion object {
        /**
         * The flow, onCreate and the when in handleForcedLogout all test these same two responses,
         * so adding a logout response means changing both this list and that when.
         */
        private val logoutStates = listOf(ParsedSyncResponse.LOGOUT,
                ParsedSyncResponse.LOGOUT_AND_REMOVE_REMOTE_STATION_DEVICE_RECORD)
    }

    /**
     * mapLatest cancels an unfinished storedErrorsFlow lookup when a newer status arrives, so a result
     * is never built for an outdated status. distinctUntilChanged drops consecutive results that
     * compare equal.
     */
    private val syncStateFlow = dao.statusFlow
            .mapLatest {
                // A null status, or a status whose syncResponse is null, counts as NO_UPDATES,
                // which is not a logout state, so no error lookup happens.
                val syncResponse = it?.syncResponse ?: ParsedSyncResponse.NO_UPDATES
                val stationDeviceActionItems = if (syncResponse in logoutStates) {
                    // Only the first emission of storedErrorsFlow is read. This is null if the flow
                    // completes empty.
                    dao.storedErrorsFlow.firstOrNull()?.toDisplayableErrors()
                } else {
                    // Results for non-logout responses always carry null errors, so they differ
                    // only by response.
                    null
                }
                SyncResult(syncResponse, stationDeviceActionItems)
            }
            .distinctUntilChanged()

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        // Each SyncResult that reaches this callback is checked against logoutStates again, and
        // all others are ignored. Because of distinctUntilChanged, an identical logout result
        // emitted twice in a row triggers navigation only once.
        ScaffoldHost.observe(owner, syncStateFlow) { syncResult ->
            if (syncResult.response in logoutStates) {
                handleForcedLogout(syncResult)
            }
        }
    }

    private fun handleForcedLogout(syncResult: SyncResult) {
        val syncResponse = syncResult.response
        // Only the two logout responses reach this method from onCreate, so the empty else branch
        // only makes the when cover every other response.
        when (syncResponse) {
            ParsedSyncResponse.LOGOUT, ParsedSyncResponse.LOGOUT_AND_REMOVE_REMOTE_STATION_DEVICE_RECORD -> {
                // A null or empty error list gives the fixed text "Invalid Station Device State".
                // Otherwise the text is built from the errors with the app context.
                val logoutMsg = if (syncResult.errors.isNullOrEmpty()) {
                    "Invalid Station Device State"
                } else {
                    syncResult.errors.buildErrorText(appComps.context)
                }
                val removeRemoteStationDeviceRecord = syncResponse == ParsedSyncResponse.LOGOUT_AND_REMOVE_REMOTE_STATION_DEVICE_RECORD
                // The action is logged before any navigation, for both logout responses, with
                // properties taken from the sync result.
                GalnoTro.logAction("quality:stationmanager - Forced Logout", "StationManager.ForcedLogout", syncResult.syncErrorProperties())

                if (removeRemoteStationDeviceRecord) {
                    // The refresh runs on the io dispatcher, and the dialog is then posted to
                    // main. If loadVault returns null, neither the refresh nor the dialog happens.
                    coroutineScope.launch(dispatcherProvider.io()) {
                        with(appComps) {
                            VaultStorage.loadVault(context)?.let { vaultStorage ->
                                stationDeviceRepository.refreshStationDevice(appComps, vaultStorage, context)
                                // Navigation with a NavController must run on the main thread, so
                                // it is launched on the main dispatcher only after
                                // refreshStationDevice returns. Both coroutines use the same
                                // scope, so if it is cancelled no dialog appears.
                                coroutineScope.launch(dispatcherProvider.main()) {
                                    NavHistory.navigateToErrorIfNotCurrent(navController = navController(),
                                            title = context.getString(R.string.all_warning),
                                            message = logoutMsg)
                                }
                            }
                        }
                    }
                } else {
                    // Plain LOGOUT skips the refresh and navigates at once, on whatever thread
                    // runs the observe callback.
                    NavHistory.navigateToErrorIfNotCurrent(navController = navController(),
                            title = appComps.context.getString(R.string.all_warning),
                            message = logoutMsg)
                }
            }
            else -> {}
        }
    }
}
