/*
 * Searches the stored vault's documents and builds highlighted text for showing the hits. search
 * merges the cache's text query with a separate scan of entry names, keeping each documentId once.
 * highlight tries the document name, then documentNumber, and looks at labelled field pairs only
 * when neither matched. Every highlight goes through highlightMatch, which bolds the first
 * case-insensitive occurrence of the term. A single search call loads the vault and creates a JSON
 * cache twice, once for each query path.
 */
package app.search

import android.content.Context
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import app.cache.VaultDocumentCache
import app.cache2.VaultDocument
import app.sort.SortType
import com.velmeria.vault.station_manager.objects.AppDependencies
import com.velmeria.vault.station_manager.objects.VaultStorage
import java.util.Locale

class VaultObjectSearcher(
    private val appComps: AppDependencies,
) : VaultSearchProvider {

    /**
     * Returns null when no vault is stored. Results from queryDocuments come first, and distinctBy
     * keeps the first copy of each documentId, so a document found by both paths keeps its
     * position from the text query.
     */
    override suspend fun search(query: String, sortType: SortType): List<VaultDocument>? {
        val currentVault = VaultStorage.loadVault(context = appComps.context)
            ?: return null
        return VaultDocumentCache
            .createJsonCache(vault = currentVault, context = appComps.context)
            .queryDocuments(searchText = query, sortType = sortType, categoryList = null)
            .run { entries?.toList().orEmpty() }
            .plus(findMatchingObjects(query = query, sortType = sortType, context = appComps.context).orEmpty())
            .distinctBy { it.documentId }
    }

    /**
     * entryNames are joined with joinToString's default ", " separator, so a query such as "a, b"
     * can match across two adjacent names. A null entryNames list counts as no match. A null
     * entries list makes this return null, which search turns into an empty list.
     */
    private suspend fun findMatchingObjects(query: String, sortType: SortType, context: Context): List<VaultDocument>? {
        val currentVault = VaultStorage.loadVault(context = appComps.context)
            ?: return null
        return VaultDocumentCache.createJsonCache(vault = currentVault, context = context)
            .queryWithSort(sortType = sortType, categories = null)
            .entries
            ?.filter { matchObjects ->
                matchObjects.entryNames?.filterNotNull()?.joinToString()?.contains(query, ignoreCase = true) ?: false
            }
    }

    /**
     * Returns the first pair whose text contains the term, or null. Pairs with a null second value
     * are skipped.
     */
    private fun findSubtitleHighlight(values: List<Pair<String?, String?>>, searchTerm: String): AnnotatedString? {
        for (value in values) {
            val value1 = value.first
            val value2 = value.second
            if (value2 != null) {
                val prefix = "$value1: "
                // The search starts after the prefix, so only the value can match, never the
                // label. For example, ("Issuer", "ACME") with term "ac" gives "Issuer: ACME": the
                // prefix is 8 characters long, so characters 8 to 10 are bolded.
                highlightMatch(value = "$prefix$value2", searchTerm = searchTerm, startIndex = prefix.length)?.let { return it }
            }
        }
        return null
    }

    private fun getTitleHighlight(vaultDocument: VaultDocument, searchTerm: String): FieldSearchResult {
        return highlightField(text = vaultDocument.name, searchTerm = searchTerm)
    }

    private fun getSubtitleHighlight(vaultDocument: VaultDocument, searchTerm: String): FieldSearchResult {
        return highlightField(text = vaultDocument.documentNumber, searchTerm = searchTerm)
    }

    /**
     * Has three outcomes: a match gives the highlighted text with true. Text without a match is
     * shown plain with false. A null text gives an empty string with false.
     */
    private fun highlightField(text: String?, searchTerm: String): FieldSearchResult {
        return text
            ?.let { value ->
                highlightMatch(value = value, searchTerm = searchTerm)
                // If no match, no highlight. Show name without highlighting
                    ?.let { FieldSearchResult(annotatedString = it, didFindSearchTerm = true) }
                ?: FieldSearchResult(annotatedString = AnnotatedString(value), didFindSearchTerm = false)
            }
        // Nothing to show if not available on object
            ?: FieldSearchResult(
                annotatedString = AnnotatedString(text = ""),
                didFindSearchTerm = false
            )
    }

    /**
     * Check if [searchTerm] exists in [value], starting at [startIndex].
     * If so, return [value] with [style] applied to only the matched text.
     */
    private fun highlightMatch(
        value: String,
        searchTerm: String,
        startIndex: Int = 0,
        style: SpanStyle = SpanStyle(fontWeight = FontWeight.Bold),
    ): AnnotatedString? {
        // Blank or whitespace-only terms never highlight, so every field falls back to plain text.
        return if (searchTerm.isNotEmpty() && searchTerm.trim().isNotEmpty()) {
            val normalizedText = value.lowercase(Locale.US)
            val normalizedTerm = searchTerm.lowercase(Locale.US)
            // Only the first occurrence is styled. For example, "Passport" with "PORT" lowercases
            // to "passport" and "port", giving start 4 and end 8.
            val startMatch = normalizedText.indexOf(normalizedTerm, startIndex)
            val endMatch = startMatch + normalizedTerm.length
            // When indexOf returns -1, the startMatch check sends this to null.
            if (startMatch >= 0 && endMatch >= 0) {
                val annotatedString = AnnotatedString(
                    text = value,
                    spanStyles = listOf(AnnotatedString.Range(item = style, start = startMatch, end = endMatch)),
                )
                annotatedString
            } else null
        } else {
            null
        }
    }

    override fun highlight(
        vaultObject: VaultDocument,
        titlesAndSubtitles: ArrayList<Pair<String?, String?>>,
        exactMatch: Boolean,
        searchTerm: String,
    ): HitHighlight {
        val titleResult = getTitleHighlight(vaultDocument = vaultObject, searchTerm = searchTerm)
        val subtitleResult = getSubtitleHighlight(vaultDocument = vaultObject, searchTerm = searchTerm)
        // Only look through the other fields when neither title nor subtitle matched
        val detailedText =
            if (!titleResult.didFindSearchTerm && !subtitleResult.didFindSearchTerm) {
                // The detail line then shows the first matching labelled field, or nothing when
                // none matches.
                findSubtitleHighlight(values = titlesAndSubtitles, searchTerm = searchTerm)
            } else {
                // When the title or subtitle already matched, the subtype is shown unstyled, or
                // null if the document has none.
                vaultObject.subtype?.let { AnnotatedString(text = it) }
            }

        return HitHighlight(
            titleText = titleResult.annotatedString,
            subtitleText = subtitleResult.annotatedString,
            detailedText = detailedText,
        )
    }
}
