package app.documents

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.station.state.CategoriesManager
import app.ui.support.stateIn
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.objects.AppDependencies
import com.velmeria.vault.station_manager.objects.Station
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel for the recents popup.
 *
 * Lists the documents of [DocumentView2.recentDocuments] that are not in [DocumentView2.documents],
 * and loads the category state in [loadCategories].
 */
class CybeLorViewModel(
    private val vault: Vault?,
    private val station: Station?,
    private val cybeLorRepo: DocumentView2,
    private val categoriesManager: CategoriesManager,
    private val appComps: AppDependencies
) : ViewModel(){

    /**
     * The document list stays empty until the first combined emission.
     */
    private val mutableState = MutableStateFlow(RecentsPopupUiState(documents = emptyList()))
    val uiState = mutableState.stateIn(viewModelScope)

    init {

        observeDocuments()
        loadCategories()
    }

    private fun observeDocuments(){
        viewModelScope.launch {
            // The combine waits until both flows have emitted once. After that it reruns whenever
            // either flow changes.
            combine(
                cybeLorRepo.recentDocuments,
                cybeLorRepo.documents
            ){ outline, thumbnails ->
                // Documents that are already in the thumbnails are left out
                val docThumbnailsSwId = thumbnails.map { it.stationDocumentId }

                // Add the documents loaded from the repository into the page state
                val srcDocs = outline.filter { it.stationDocumentId !in docThumbnailsSwId }
                // Only the documents are replaced here, so the category fields written by
                // loadCategories are kept.
                mutableState.update { state -> state.copy(documents = srcDocs) }

            }.collect()
        }
    }

     /**
      * Can be called again to refresh. Nothing changes when vault or station is null.
      */
     fun loadCategories() {
        viewModelScope.launch {
            // vault and station obtained from the view model constructor
            if (vault == null || station == null) { return@launch }

            // load the category state and put its labels into the state
            val state = categoriesManager.loadCategories(
                appComps, station, vault, appComps.context
            )
            // When selectedCategories is null, categoryText stays null. The labels A and B join
            // into "A, B".
            val labels = state.selectedCategories?.map { it.label }

            // Only the category fields are written, so documents set by observeDocuments are not
            // overwritten.
            mutableState.update { myState ->
                myState.copy(
                    isCategoriesEnabled = state.enabled,
                    categoryText = labels?.joinToString()
                )
            }
        }
    }

}
