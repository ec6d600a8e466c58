package app.documents2

import app.documents3.DocumentsCacheService
import categoryui.CategoryUiData
import com.velmeria.vault.station_manager.R
import com.velmeria.vault.station_manager.objects.AppDependencies
import com.velmeria.vault.station_manager.objects.DocumentCategory
import com.velmeria.vault.station_manager.objects.StationStorage
import com.velmeria.vault.station_manager.objects.VaultStorage

/**
 * Repository for managing document categories.
 */
class DocumentCategoryRepository(
    private val appComps: AppDependencies,
    private val documentsCacheService: DocumentsCacheService
) {
    /**
     * Toggles category selection with validation.
     * Business rules:
     * - "All" must be selected alone
     * - Maximum 5 categories can be selected
     * - At least one category must always be selected
     *
     * @param key The category key to toggle
     * @param isChecked New selection state
     * @param categoryUiData Current category UI data
     * @return New set of selected category keys
     */
    fun toggleCategory(
        key: String,
        isChecked: Boolean,
        categoryUiData: CategoryUiData
    ): Set<String> {
        // Works on a new set, so the caller's selectedCategoryKeys is never modified by a toggle.
        val keys = categoryUiData.selectedCategoryKeys.toMutableSet()

        if (isChecked) {
            when {
                key == "all" -> {
                    // Selecting "All" clears all others
                    keys.clear()
                    keys.add(key)
                }

                // The cap is checked against the selection before this toggle. Once five keys are
                // selected, any further check is a no-op, including checking "all".
                categoryUiData.selectedCategoryKeys.size == 5 -> {
                    // Max categories reached, ignore selection
                }

                else -> {
                    // Selecting specific category removes "All"
                    keys.remove("all")
                    keys.add(key)
                }
            }
        } else {
            // Deselecting
            keys.remove(key)

            // Ensure at least one is selected
            if (keys.isEmpty()) {
                // Unchecking the last selected key, or unchecking "all" when it is alone, falls
                // back to "all", so the result is never empty.
                keys.add("all")
            }
        }

        return keys
    }

    /**
     * Loads the category state and adds the "all" entry, counting the cached documents.
     */
    suspend fun loadCategories(): CategoryUiData {
        val categoryState = appComps.categoriesManager.loadCurrentCategories(appComps)
        val createdPlaceholders = listOf(
            DocumentCategory(
                appComps.context.getString(R.string.all_label),
                "all",
                documentsCacheService.documents.value?.size ?: 0,
                false
            )
        )
        return categoryState.resolve(createdPlaceholders, setOf("all"))
    }

    /**
     * Saves the categories whose keys are selected for the current station and vault.
     *
     * @param documents All categories
     * @param categoryKeys Category keys to filter by
     */
    suspend fun saveFilteredDocuments(documents: List<DocumentCategory>, categoryKeys: Set<String>) {
        val documentsToBeCached = mutableListOf<DocumentCategory>()
        documents.forEach {
            // Selected keys with no matching publicKey are skipped. Duplicate categories in the
            // list are all kept.
            if (categoryKeys.contains(it.publicKey)) {
                documentsToBeCached.add(it)
            }
        }
        val station = StationStorage.loadStation(appComps.context)
        val vault = VaultStorage.loadVault(appComps.context)
        // When either the station or the vault is not stored, nothing is saved and no error is
        // reported.
        if (station != null && vault != null) {
            appComps.categoriesManager.refreshCategories(
                appComps,
                station,
                vault,
                documentsToBeCached,
                false,
                appComps.context
            )
        }
    }
}
