/*
 * Orders vault documents by the view time stored as a numeric string for their documentId in the
 * given map.
 */
package app.cache

import app.cache2.VaultDocument
import app.sort.SortType
import java.util.Comparator

class ViewedTimeComparator(private val sortType: SortType, private val stationDocIdViewedTimeMap: Map<String, String>) : Comparator<VaultDocument> {
    fun compareViewedTime(viewedDoc: VaultDocument, otherViewedDoc: VaultDocument): Int {
        // Missing or unparsable view times count as 0
        val viewedDate = stationDocIdViewedTimeMap.get(
            viewedDoc.documentId
        )?.toLongOrNull() ?: 0L
        val otherViewedDate = stationDocIdViewedTimeMap.get(
            otherViewedDoc.documentId
        )?.toLongOrNull() ?: 0L
        // Example: times 200 and 100 give -1 under LAST_VIEWED_DATE_FIRST, so the larger time
        // comes first. Under LAST_VIEWED_DATE_LAST, 100 against 200 gives -1.
        return if (viewedDate == otherViewedDate) 0
        else if ((sortType == SortType.LAST_VIEWED_DATE_LAST && viewedDate < otherViewedDate) ||
            sortType == SortType.LAST_VIEWED_DATE_FIRST && viewedDate > otherViewedDate
        ) -1
        else 1
    }

    override fun compare(viewedDoc: VaultDocument, otherViewedDoc: VaultDocument): Int {
        return compareViewedTime(viewedDoc, otherViewedDoc)
    }
}
