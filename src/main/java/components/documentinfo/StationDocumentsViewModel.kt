/*
 * Loads one vault document's display fields and supporting renditions into a single UI state flow,
 * and sends one-shot navigation events through a conflated channel. Each non-null string from
 * vaultObjectStrFlow calls refreshDocuments, which cancels any earlier load and runs loadDocuments
 * on the io dispatcher. That load reads the stored vault and station, asks categoriesManager
 * whether categories are enabled, builds label/value fields and rendition items, then writes them
 * into mutableState. Warning-mode banner text and the bar flag are collected separately into
 * state.stats, and UI input arrives through handleAction.
 */
package components.documentinfo

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.cache.DocumentFieldBuilder
import app.cache2.VaultDocument
import app.common.DefaultDispatcherProvider
import app.common.DispatcherProvider
import app.common.StringValue
import app.documents3.DocumentsCacheService
import app.station.state.CategoriesManager
import app.station.state.WarningModeManager
import app.ui.components.DialogErrorMessage
import app.ui.support.stateIn
import app.ui.support.toDialogState
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.R
import com.velmeria.vault.station_manager.objects.AppDependencies
import com.velmeria.vault.station_manager.objects.StationStorage
import com.velmeria.vault.station_manager.objects.VaultStorage
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.stateIn as stateInScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import components.documentinfo.model.DocInfoAction
import components.documentinfo.model.DocInfoEvent
import components.documentinfo.model.DocInfoUiState
import components.documentinfo.model.LabelValuePair
import components.documentinfo.model.RenditionItem
import components.documentinfo.model.RenditionsState
import galnotro.GalnoTro

/**
 * The class implements DocumentsCacheService by delegating to documentsCacheService, so that
 * interface's calls made here without a receiver go to the injected instance.
 */
class StationDocumentsViewModel(
    private val appComponents: AppDependencies,
    private val documentsCacheService: DocumentsCacheService,
    private val vaultObjectStrFlow: StateFlow<String?>,
    private val warningModeManager: WarningModeManager,
    private val categoriesManager: CategoriesManager,
    private val dispatcherProvider: DispatcherProvider = DefaultDispatcherProvider
) : ViewModel(), DocumentsCacheService by documentsCacheService {

    private val mutableState = MutableStateFlow(DocInfoUiState())
    val state = mutableState.stateIn(viewModelScope)

    /**
     * CONFLATED keeps only the newest unreceived event, so send never suspends, and an event sent
     * while nothing collects is replaced by any later one.
     */
    private val actionChannel = Channel<DocInfoEvent>(Channel.CONFLATED)
    val actions = actionChannel.receiveAsFlow()

    /**
     * Holds the in-flight load so that a newer vaultObjectStr can cancel it before starting its
     * own.
     */
    private var refreshJob: Job? = null

    init {
        observeVaultObjectStrs()
        observeWarningAndCategories()
    }

    /**
     * Returns false when either the station or the vault is missing from storage; otherwise it
     * returns the enabled flag of the loaded categories.
     */
    private suspend fun loadStationDocs(): Boolean {
        val context = appComponents.context
        val station = StationStorage.loadStation(context) ?: return false
        val vault = VaultStorage.loadVault(context) ?: return false

        return categoriesManager.loadCategories(appComponents, station, vault, context).enabled
    }

    private suspend fun loadRenditions(
        doc: VaultDocument,
        vault: Vault,
        context: Context
    ): List<RenditionItem> {
        val docResult = fetchDocumentInfo(doc, vault, context)
        // A null supportingDocuments list yields no renditions rather than an error.
        val allDocIds = docResult.supportingDocuments ?: return emptyList()

        // Missing ids and names become empty strings, and missing versions default to 1.0. isVideo
        // is true only for the exact renditionType "video_rendition__v".
        return allDocIds.map { item ->
            RenditionItem(
                id = item.vaultObject.documentId ?: "",
                name = item.name ?: "",
                docId = item.docId,
                majorVersion = item.majorVersion ?: 1,
                minorVersion = item.minorVersion ?: 0,
                isVideo = item.vaultObject.renditionType == "video_rendition__v",
                isCached = item.fileIsCached
            )
        }
    }

    private fun buildFilterOptions(
        appComps: AppDependencies,
        context: Context,
        doc: VaultDocument,
        categoriesEnabled: Boolean,
        loggedRenditionEnabled: Boolean
    ): List<LabelValuePair> {
        // A null label becomes an empty string, so every pair has a non-null label.
        return DocumentFieldBuilder.buildDocumentFields(
            appComps,
            context,
            doc,
            categoriesEnabled,
            loggedRenditionEnabled
        ).map { LabelValuePair(it.first.orEmpty(), it.second) }
    }

    suspend fun loadDocuments(vaultObjectStr: String) {
        val doc = VaultDocument(vaultObjectStr)
        val context = appComponents.context
        // With no stored vault the method returns without touching state, so the previous document
        // stays displayed.
        val vault = VaultStorage.loadVault(context) ?: return

        val categoriesEnabled = loadStationDocs()
        // Logged renditions are always requested as enabled here.
        val loggedRenditionEnabled = true
        val filterOptions = buildFilterOptions(
            appComponents,
            context,
            doc,
            categoriesEnabled,
            loggedRenditionEnabled
        )
        val renditions = loadRenditions(doc, vault, context)
        // For example, three renditions with one cached give missingCount 2. That count later
        // feeds the ShowErrorDialog plural.
        val cacheState = RenditionsState(
            renditions = renditions,
            missingCount = renditions.count { !it.isCached }
        )

        // Document, fields and renditions are written in one update, so collectors see them change
        // together.
        mutableState.update {
            it.copy(
                document = doc,
                filterOptions = filterOptions,
                renditions = cacheState
            )
        }
    }

    fun refreshDocuments(vaultObjectStr: String) {
        // Each call cancels the previous job before starting its own.
        refreshJob?.cancel()
        // Cancellation takes effect only at suspension points inside loadDocuments.
        refreshJob = viewModelScope.launch(dispatcherProvider.io()) {
            loadDocuments(vaultObjectStr)
        }
    }

    private suspend fun findDocumentByName(name: String): VaultDocument? {
        val context = appComponents.context
        // This is the two-argument overload from the delegated service, not the one-argument
        // refreshDocuments above. A null result ends the search with null, and a match requires
        // documentId equal to name.
        val docs = refreshDocuments(context, false) ?: return null
        return docs.firstOrNull { doc -> doc.documentId == name }
    }

    private fun observeVaultObjectStrs() {
        // stateInScope followed by collect keeps this collection running for the life of
        // viewModelScope. The result is never read; the work happens in onEach.
        viewModelScope.launch {
            vaultObjectStrFlow
                .filterNotNull()
                .onEach { refreshDocuments(it) }
                .stateInScope(viewModelScope)
                .collect()
        }
    }

    private fun openSupportingDoc(name: String) {
        // A missing document produces no event and no log entry.
        viewModelScope.launch(dispatcherProvider.io()) {
            val doc = findDocumentByName(name)
            if (doc != null) {
                GalnoTro.logAction(
                    "quality:stationmanager - Supporting Doc Opened",
                    "StationManager.SupportingDocOpened"
                )
                actionChannel.send(DocInfoEvent.OpenDocument(doc))
            }
        }
    }

    private fun clearWarningMode() {
        mutableState.update {
            // This sets dialogError to whatever warningModeManager.toDialogState() yields, which
            // can show a dialog as well as remove one.
            it.copy(dialogError = warningModeManager.toDialogState())
        }
    }

    /**
     * There are two independent collectors. Each copies only its own stats field inside update, so
     * concurrent emissions do not overwrite each other's change.
     */
    private fun observeWarningAndCategories() {
        viewModelScope.launch {
            warningModeManager.warningConfig()
                .onEach { config ->
                    mutableState.update {
                        it.copy(stats = it.stats.copy(bannerText = config.bannerText))
                    }
                }
                .stateInScope(viewModelScope)
                .collect()
        }
        viewModelScope.launch {
            warningModeManager.warningModeFlagState()
                .onEach { showBar ->
                    mutableState.update {
                        it.copy(stats = it.stats.copy(showWarningModeBar = showBar))
                    }
                }
                .stateInScope(viewModelScope)
                .collect()
        }
    }

    fun handleAction(action: DocInfoAction) {
        when (action) {
            is DocInfoAction.OpenDocument -> openSupportingDoc(action.documentId)
            is DocInfoAction.ClearWarningMode -> clearWarningMode()
            is DocInfoAction.Back -> {
                // Launched because send is a suspending call.
                viewModelScope.launch {
                    actionChannel.send(DocInfoEvent.NavigateBack)
                }
            }
            // The modal's host closes it.
            is DocInfoAction.Close -> Unit
            is DocInfoAction.DismissDialog -> {
                // Setting dialogError to null hides any dialog, whichever action set it.
                mutableState.update { it.copy(dialogError = null) }
            }

            is DocInfoAction.ShowSupportingDocs -> {
                viewModelScope.launch {
                    actionChannel.send(DocInfoEvent.ShowSupportingDocs)
                }
            }
            is DocInfoAction.ShowErrorDialog -> {
                // The title is empty and the message is a plural using missingCount as both the
                // quantity and the format argument. For example, missingCount 2 selects the plural
                // form for 2 and inserts 2.
                mutableState.update {
                    val count = it.renditions.missingCount
                    it.copy(
                        dialogError = DialogErrorMessage(
                            StringValue.Empty,
                            StringValue.PluralResource(
                                R.plurals.supporting_doc_rendition_error_not_cached,
                                count,
                                count
                            )
                        )
                    )
                }
            }
        }
    }
}
