/*
 * Holds a category picker's state and, once at construction, derives the comma-joined labels of
 * the selected categories and whether the selection is all.
 */
package categoryui

import com.velmeria.vault.station_manager.objects.DocumentCategory

data class CategoryUiData(val isEnabled: Boolean = false,
                          val allCategories: List<DocumentCategory> = emptyList(),
                          val selectedCategoryKeys: Set<String> = emptySet()) {
    val categoryNames: String
    val allSelected: Boolean

    init {
        categoryNames = allCategories
                .filter { selectedCategoryKeys.contains(it.publicKey) }
                .joinToString(", ", transform = { it.label })
        // True only for the exact set {"all"}; a selection such as {"all", "x"} gives false.
        allSelected = selectedCategoryKeys.contains("all") &&
                selectedCategoryKeys.size == 1
    }
}
