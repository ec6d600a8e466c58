package app.search

import app.cache2.VaultDocument
import app.sort.SortType

/**
 * Searches the cached documents of the current vault and builds the hit highlight of a document.
 */
interface VaultSearchProvider {
    suspend fun search(query: String, sortType: SortType): List<VaultDocument>?

    fun highlight(
        vaultObject: VaultDocument,
        titlesAndSubtitles: ArrayList<Pair<String?, String?>>,
        exactMatch: Boolean,
        searchTerm: String,
    ): HitHighlight
}
