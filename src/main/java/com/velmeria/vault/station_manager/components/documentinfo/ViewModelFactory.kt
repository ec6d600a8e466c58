/*
 * Builds the StationDocumentsViewModel used by ComposeDocInfoFragment. It reads the vault object
 * key from saved state and passes it, wrapped in a flow, together with the app dependencies, the
 * shared LibraryViewModel instance and the warning-mode and categories managers.
 */
package com.velmeria.vault.station_manager.components.documentinfo

import androidx.lifecycle.SavedStateHandle
import com.velmeria.vault.station_manager.objects.AppDependencies
import components.documentinfo.StationDocumentsViewModel
import app.documents3.LibraryViewModel
import kotlinx.coroutines.flow.MutableStateFlow

object ViewModelFactory {

    fun createViewModel(
        savedStateHandle: SavedStateHandle,
        appComps: AppDependencies,
    ): StationDocumentsViewModel {
        // When the key is absent from saved state this is null, and the flow given to the view
        // model starts with null.
        val vaultObjectKey: String? = savedStateHandle.get("VAULT_OBJECT_KEY")
        val warningModeManager = appComps.warningModeManager
        val categoriesManager = appComps.categoriesManager
        return StationDocumentsViewModel(
            appComps,
            LibraryViewModel.getInstance(),
            MutableStateFlow(vaultObjectKey),
            warningModeManager,
            categoriesManager,
        )
    }
}
