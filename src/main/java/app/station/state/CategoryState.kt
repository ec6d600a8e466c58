/*
 * Category filter state in which null lists fall back to caller-supplied defaults when resolved.
 */
package app.station.state

import categoryui.CategoryUiData
import com.velmeria.vault.station_manager.objects.DocumentCategory

data class CategoryState (
    val enabled: Boolean,
    val categories: List<DocumentCategory>?,
    val selectedCategories: List<DocumentCategory>?,
    val totalNumDocs: Int
) {

    /**
     * Selections are reduced to a set of public keys; only a null selection, not an empty one,
     * uses defaultSelected.
     */
    fun resolve(defaultList:List<DocumentCategory>, defaultSelected :Set<String> ) : CategoryUiData {
        return CategoryUiData(enabled,
            categories?:defaultList,
            selectedCategories?.map{x->x.publicKey}?.toSet()?:defaultSelected)
    }
}
