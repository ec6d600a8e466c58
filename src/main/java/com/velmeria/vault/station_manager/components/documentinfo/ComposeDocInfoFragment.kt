/*
 * A fragment that shows the document-info screen in Compose. It gets a StationDocumentsViewModel
 * built by ViewModelFactory, collects its state for DocInfoScreen and passes user actions back to
 * handleAction. Forward events emitted on the view model's actions stream are turned into
 * navigation: either going back, or opening a document with the vault loaded from storage.
 */
package com.velmeria.vault.station_manager.components.documentinfo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.fragment.compose.content
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.fragment.findNavController
import app.cache2.VaultDocument
import com.velmeria.vault.station_manager.NavHistory
import components.documentinfo.model.DocInfoEvent
import com.velmeria.vault.station_manager.objects.VaultStorage
import components.documentinfo.DocInfoScreen
import components.documentinfo.StationDocumentsViewModel
import app.ui.scaffold.ScaffoldHost
import app.ui.support.CreationExtrasLambda
import app.ui.support.FragmentLambda
import app.ui.support.ViewModelFactoryLambda
import app.ui.support.ViewModelStoreLambda
import app.ui.support.HandleBackPressed
import app.ui.support.ViewModelOwnerLambda
import app.theme.SMTheme

class ComposeDocInfoFragment : Fragment() {
    // View model scoped to this fragment, created by ViewModelFactory
    private val viewModel: StationDocumentsViewModel by run {
        // The owner is resolved lazily, once and without locking, so the view model store and the
        // creation extras are both taken from this same fragment.
        val ownerProducer = FragmentLambda(this)
        val factoryProducer = ViewModelFactoryLambda(ViewModelFactory::createViewModel)
        val owner = lazy(LazyThreadSafetyMode.NONE, ViewModelOwnerLambda(ownerProducer))
        createViewModelLazy(
            StationDocumentsViewModel::class,
            ViewModelStoreLambda(owner),
            CreationExtrasLambda(null, owner),
            factoryProducer,
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): ComposeView = content {
        // Access state via `collectAsStateWithLifecycle`
        val state by viewModel.state.collectAsStateWithLifecycle()
        // rememberUpdatedState keeps the callback handed to DocInfoScreen pointing at the current
        // handleAction reference across recompositions without restarting the composable.
        val onAction by rememberUpdatedState(viewModel::handleAction)

        // Handle UI events
        ScaffoldHost(viewModel.actions) { event ->
            if (event is DocInfoEvent.Forward) handleEvent(event)
        }

        HandleBackPressed()

        // Render the main content
        SMTheme {
            // Render the main content
            DocInfoScreen(state, onAction)
        }

    }

    /**
     * Only events that are DocInfoEvent.Forward reach this method, because the ScaffoldHost
     * callback filters on that type before calling it.
     */
    private fun handleEvent(event: DocInfoEvent.Forward) {
        when (event) {
            is DocInfoEvent.NavigateBack -> NavHistory.navigateBack(findNavController(), requireContext())
            is DocInfoEvent.OpenDocument -> navigateToDocument(event.document)
        }
    }

    private fun navigateToDocument(vo: VaultDocument) {
        // If no vault can be loaded from storage, the document is not opened and the tap has no
        // effect.
        val vault = VaultStorage.loadVault(requireContext()) ?: return
        // Documents whose rendition type is the video rendition use the timestamp navigation, and
        // every other rendition type takes the plain object route.
        if(vo.renditionType == "video_rendition__v"){
            NavHistory.navigateToVaultObjectWithTimestamp(findNavController(), vault, vo, requireContext())
        }else
        NavHistory.navigateToVaultObject(findNavController(), vault, vo, requireContext())
    }

}
