/*
 * Shows the document library as a Compose screen inside a Fragment and connects three view models
 * (listing, sync and document info) to LibraryScreen. When the view is created, it first checks
 * that a vault and a station are stored; if either is missing, it redirects and draws only an
 * empty Box. Navigation events from the listing and document-info view models are collected
 * through ScaffoldHost and sent to openDocument or to other destinations. A broadcast receiver,
 * registered in onCreate and unregistered in onDestroy, reloads app restrictions and warning mode
 * whenever they change, and onStart repeats that refresh, attaches the logout observer and starts
 * a sync.
 */
package com.velmeria.vault.station_manager.components.library.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.fragment.compose.content
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import androidx.navigation.fragment.findNavController
import com.velmeria.vault.station_manager.NavHistory
import com.velmeria.vault.station_manager.R
import com.velmeria.vault.station_manager.components.library.sync.PollingSyncScheduler
import com.velmeria.vault.station_manager.components.library.sync.SyncViewModel
import com.velmeria.vault.station_manager.objects.AppRestrictionsConfig
import com.velmeria.vault.station_manager.objects.StationStorage
import com.velmeria.vault.station_manager.objects.Station
import com.velmeria.vault.station_manager.objects.VaultStorage
import client.VaultClient
import app.common.DefaultDispatcherProvider
import app.common.SMViewModelFactory
import app.common.withCurrentVaultAndStation
import app.cache2.VaultDocument
import app.station.StationSourceAdapter
import app.sync.local.SyncDataSource
import components.documentinfo.model.DocInfoAction
import components.documentinfo.model.DocInfoEvent
import components.documentinfo.StationDocumentsViewModel
import app.ui.scaffold.ScaffoldHost
import app.cache.DeepLinkParser
import app.cache.PreferenceStore
import app.cache.SortPreferenceKeys
import app.station.library.DocumentListingViewModel
import app.station.library.LibraryScreen
import stationmanager.logout.StationLogoutObserver
import app.documents3.ExtraKeys
import app.documents3.LibraryViewModel
import app.documents3.NavEvent
import app.search.VaultObjectSearcher
import app.documents2.StationDocumentSource
import app.theme.SMTheme

class ComposeLibraryFragment : Fragment() {

    /**
     * Scoped to this fragment. The document id set is read from the argument list under
     * ExtraKeys.listKey(); it is empty when the arguments or the list are absent, and toSet
     * collapses duplicates.
     */
    private val viewModel: DocumentListingViewModel by viewModels {
        SMViewModelFactory { savedStateHandle, appComponents ->
            DocumentListingViewModel(
                appComponents = appComponents,
                savedStateHandle = savedStateHandle,
                repository = LibraryViewModel.getInstance(),
                searcher = VaultObjectSearcher(appComponents),
                syncDataSource = appComponents.syncDataSource,
                warningModeManager = appComponents.warningModeManager,
                documentIds = arguments?.getStringArrayList(ExtraKeys.listKey())?.toSet().orEmpty(),
                documentSource = StationDocumentSource(appComponents),
                selectionSource = appComponents.stationContainer.libraryContainer.vaultObjectStrFlow,
            )
        }
    }
    /**
     * Scoped to the activity, so the sync state is shared with other fragments of the same
     * activity. The factory ignores its own parameters and reads appComponents from viewModel, so
     * the first access also creates the listing view model.
     */
    private val syncViewModel: SyncViewModel by activityViewModels {
        SMViewModelFactory { _, _ ->
            SyncViewModel(viewModel.appComponents, PollingSyncScheduler(viewModel.appComponents), StationSourceAdapter(viewModel.appComponents.context))
        }
    }

    /**
     * Uses the same LibraryViewModel.getInstance() and vaultObjectStrFlow as the listing view
     * model, so both observe one selection source.
     */
    private val browseViewModel: StationDocumentsViewModel by viewModels {
        SMViewModelFactory { _, appComponents ->
            StationDocumentsViewModel(
                appComponents = appComponents,
                documentsCacheService = LibraryViewModel.getInstance(),
                vaultObjectStrFlow = appComponents.stationContainer.libraryContainer.vaultObjectStrFlow,
                warningModeManager = appComponents.warningModeManager,
                categoriesManager = appComponents.categoriesManager,
            )
        }
    }

    /**
     * These are getters, not cached values: each read loads from storage again and calls
     * requireContext, which throws if the fragment is not attached.
     */
    private val station: Station? get() = StationStorage.loadStation(requireContext())
    private val vault: com.velmeria.vault.android.ims.core.model.Vault? get() = VaultStorage.loadVault(requireContext())

    /**
     * The NavController is passed as a lambda, so findNavController runs only when the observer
     * calls it. Its work runs in the listing view model's scope rather than the view's.
     */
    private val lifecycleObserver: StationLogoutObserver by lazy {
        // Created lazily on the first onStart.
        StationLogoutObserver(
            appComps = viewModel.appComponents,
            dao = viewModel.appComponents.syncDataSource,
            coroutineScope = viewModel.viewModelScope,
            dispatcherProvider = DefaultDispatcherProvider,
            navController = { findNavController() },
        )
    }

    /**
     * Maps each NavEvent kind to a destination; NavToSettings calls navigateWithError without a
     * message or title.
     */
    private fun dispatchEvent(event: NavEvent) {
        when (event) {
            is NavEvent.NavToDocument -> openDocument(event.document)
            is NavEvent.NavToQRCode -> findNavController().navigate(R.id.fragment_camera)
            is NavEvent.NavToSettings -> NavHistory.navigateWithError(findNavController())
        }
    }

    /**
     * Returns without navigating when no vault is stored. Only renditionType "video_rendition__v"
     * uses the timestamp variant; every other value, including null, uses plain navigation.
     */
    private fun openDocument(vo: VaultDocument) {
        val vault = vault ?: return
        if (vo.renditionType == "video_rendition__v") {
            NavHistory.navigateToVaultObjectWithTimestamp(
                findNavController(), vault, vo, requireContext(),
            )
        } else {
            NavHistory.navigateToVaultObject(
                findNavController(), vault, vo, requireContext(),
            )
        }
    }

    // Redirects away from the library when no vault or station is stored yet.
    private fun tryNavigateFromIntent(): Boolean {
        // Read before the check but used only when a redirect happens.
        val firstUserVault = VaultClient.currentUser?.vaults?.firstOrNull()
        // Returns false, so the library renders, only when both a vault and a station are stored.
        if (vault != null && station != null) return false

        val deepLink = activity?.intent?.data
        // Only the error title and message are used; the first component of the result is
        // discarded.
        val (_, errorTitle, errorMessage) = DeepLinkParser.resolveLink(
            vault, firstUserVault, station, deepLink, requireContext(),
        )

        // Resets the all-documents sort to "A_Z" before leaving the screen.
        PreferenceStore.putString(SortPreferenceKeys.allDocumentsSortKey(), "A_Z", requireContext())
        NavHistory.navigateWithError(findNavController(), errorMessage, errorTitle)
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ) = content {
        // The check sits inside the composable body. When it redirects, an empty Box is emitted
        // and no state is collected.
        if (tryNavigateFromIntent()) {
            Box(Modifier)
            return@content
        }

        val uiState = viewModel.searchState.collectAsStateWithLifecycle().value
        val selectedStation = StationStorage.getStationFlow().collectAsStateWithLifecycle().value
        val stationName = selectedStation?.name
        // rememberUpdatedState keeps the callbacks given to LibraryScreen current across
        // recompositions.
        val onAction by rememberUpdatedState(viewModel::onLibraryUiAction)

        val docInfoState by browseViewModel.state.collectAsStateWithLifecycle()
        // One selection action goes to both view models, first the listing view model and then the
        // document-info view model.
        val onSelect by rememberUpdatedState<(DocInfoAction) -> Unit> {
            viewModel.onSearchAction(it)
            browseViewModel.handleAction(it)
        }

        // Only NavEvent.NavAction events from the listing view model are dispatched; other event
        // types are dropped.
        ScaffoldHost(viewModel.actionEventsFlow) { event ->
            if (event is NavEvent.NavAction) {
                dispatchEvent(event)
            }
        }

        // Document-info events other than OpenDocument are ignored.
        ScaffoldHost(browseViewModel.actions) { event ->
            if (event is DocInfoEvent.OpenDocument) openDocument(event.document)
        }

        SMTheme {
            LibraryScreen(uiState, docInfoState, stationName.orEmpty(), onAction, onSelect)
        }
    }

    /**
     * Handles ACTION_APPLICATION_RESTRICTIONS_CHANGED. It reloads restrictions first, so applyMode
     * runs against the updated values.
     */
    private var restrictionsReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val warningModeManager = viewModel.appComponents.warningModeManager
            AppRestrictionsConfig.updateEmmRestrictions(requireContext().applicationContext)
            warningModeManager.applyMode(requireContext().applicationContext)
        }
    }

    private fun unregisterRestrictionsReceiver() {
        // Any exception from unregisterReceiver, such as one thrown when the receiver is not
        // registered, is swallowed.
        try {
            requireActivity().unregisterReceiver(restrictionsReceiver)
        } catch (_: Exception) {
        }
    }

    private fun registerRestrictionsReceiver() {
        val intentFilter = IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED)
        requireActivity().registerReceiver(restrictionsReceiver, intentFilter)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered on the activity for the fragment's whole lifetime and paired with the
        // unregister in onDestroy.
        registerRestrictionsReceiver()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterRestrictionsReceiver()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the listing on every resume, including the first one.
        viewModel.refreshOnResume()
    }

    override fun onStart() {
        super.onStart()
        // Added on each start and removed in onStop, so the observer is attached only while the
        // fragment is started.
        lifecycle.addObserver(lifecycleObserver)

        AppRestrictionsConfig.updateEmmRestrictions(requireContext().applicationContext)
        // The sync runs only when a current vault and station exist; the callback ignores both
        // values.
        withCurrentVaultAndStation(
            requireContext(),
        ) { _, _ ->
            syncViewModel.runSyncWithLock()
        }
        val warningModeManager = viewModel.appComponents.warningModeManager
        // As in the receiver, warning mode is applied after the restrictions reload above.
        warningModeManager.applyMode(requireContext().applicationContext)
    }

    override fun onStop() {
        super.onStop()
        lifecycle.removeObserver(lifecycleObserver)
    }
}
