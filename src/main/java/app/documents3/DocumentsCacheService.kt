/*
 * Declares the cached document store. Two StateFlows hold the full and the filtered lists, refresh
 * and load return a list that may be null, and the sort type is read and written for each
 * SortListType.
 */
package app.documents3

import android.content.Context
import app.cache.VaultSupportingDocumentResult
import app.cache2.VaultDocument
import app.sort.SortListType
import app.sort.SortType
import com.velmeria.vault.android.ims.core.model.Vault
import kotlinx.coroutines.flow.StateFlow

/**
 * The station's cached documents: the full and category-filtered lists, recents, document info
 * and the sort preferences.
 */
interface DocumentsCacheService {
    val documents: StateFlow<List<VaultDocument>?>
    val filteredDocuments: StateFlow<List<VaultDocument>?>

    suspend fun refreshDocuments(context: Context, returnFiltered: Boolean): List<VaultDocument>?
    suspend fun loadDocuments(context: Context): List<VaultDocument>?
    suspend fun fetchDocumentInfo(document: VaultDocument, vault: Vault, context: Context): VaultSupportingDocumentResult
    /**
     * Each SortListType has its own sort type, so the all-documents and recents lists can be
     * sorted differently.
     */
    fun getSortType(sortListType: SortListType): SortType
    fun setSortType(sortType: SortType, sortListType: SortListType)
}
