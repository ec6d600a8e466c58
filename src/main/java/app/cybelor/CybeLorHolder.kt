/*
 * Wraps a DocumentView2 and a nullable string state flow in one holder. Its companion's create
 * builds the DocumentView2 as a DocumentListStore, using the app dependencies, a
 * StationDocumentSource built on those same dependencies, and a documents cache service.
 */
package app.cybelor

import kotlinx.coroutines.flow.MutableStateFlow
import app.documents.DocumentListStore
import app.documents.DocumentView2
import app.documents2.StationDocumentSource
import app.documents3.DocumentsCacheService
import app.documents3.LibraryViewModel
import com.velmeria.vault.station_manager.objects.AppDependencies
import com.velmeria.vault.station_manager.objects.AppGlobals

class CybeLorHolder(
    val cybeLorRepo: DocumentView2,
    val vaultObjectStrFlow: MutableStateFlow<String?>
) {
    companion object {
        /**
         * Every argument has a default, so calling create() with none uses a fresh flow holding
         * null, AppGlobals, and LibraryViewModel.getInstance().
         */
        fun create(
            vaultObjectStrFlow: MutableStateFlow<String?> = MutableStateFlow(null),
            appComps: AppDependencies = AppGlobals,
            documentsCacheService: DocumentsCacheService = LibraryViewModel.getInstance()
        ): CybeLorHolder {

            return CybeLorHolder(
                DocumentListStore(
                    appComps,
                    StationDocumentSource(appComps),
                    documentsCacheService
                ),
                vaultObjectStrFlow
            )
        }
    }
}
