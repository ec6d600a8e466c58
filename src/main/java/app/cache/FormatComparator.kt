/*
 * Orders vault documents by rendition type under the two document format sort types. It moves one
 * named rendition ahead and leaves every other pair tied.
 */
package app.cache

import app.cache2.VaultDocument
import app.sort.SortType
import java.util.Comparator

class FormatComparator(private val sortType: SortType) : Comparator<VaultDocument> {
    /**
     * Example: under DOCUMENT_FORMAT_ASC, a viewable_rendition__v document against a
     * video_rendition__v one gives -1, and the reverse pair gives 1. With any other sort type,
     * every pair gives 0.
     */
    fun compareFormat(viewedDoc: VaultDocument, otherViewedDoc: VaultDocument): Int {
        val viewedDocFormat: String? = viewedDoc.renditionType
        val otherViewedDocFormat: String? = otherViewedDoc.renditionType

        // Under ASC, viewable_rendition__v comes first; under DESC, video_rendition__v comes
        // first. Any other pair compares as equal.
        return if (viewedDocFormat == otherViewedDocFormat) 0
         else if ((sortType == SortType.DOCUMENT_FORMAT_ASC && viewedDocFormat == "viewable_rendition__v") ||
            sortType == SortType.DOCUMENT_FORMAT_DESC && viewedDocFormat == "video_rendition__v"
        ) -1
         else if ((sortType == SortType.DOCUMENT_FORMAT_ASC && otherViewedDocFormat == "viewable_rendition__v") ||
            sortType == SortType.DOCUMENT_FORMAT_DESC && otherViewedDocFormat == "video_rendition__v"
        ) 1
         else 0
    }

    override fun compare(o1: VaultDocument, o2: VaultDocument): Int {
        return compareFormat(o1, o2)
    }
}
