/*
 * Declares how a station's document categories are obtained for a vault. fetchCategories returns
 * them directly and may return null. The two suspend loaders wrap the outcome in a CategoryState,
 * and one of them needs only the app dependencies. refreshCategories takes a category list and a
 * syncing flag and returns nothing.
 */
package app.station.state

import android.content.Context
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.objects.AppDependencies
import com.velmeria.vault.station_manager.objects.DocumentCategory
import com.velmeria.vault.station_manager.objects.Station

interface CategoriesManager {
    fun fetchCategories(
        appComponents: AppDependencies,
        station: Station,
        vault: Vault,
        context: Context
    ): List<DocumentCategory>?

    suspend fun loadCurrentCategories(appComponents: AppDependencies): CategoryState

    suspend fun loadCategories(
        appComponents: AppDependencies,
        station: Station,
        vault: Vault,
        context: Context
    ): CategoryState

    suspend fun refreshCategories(
        appComponents: AppDependencies,
        station: Station,
        vault: Vault,
        categories: List<DocumentCategory>?,
        isSyncing: Boolean,
        context: Context
    )
}
