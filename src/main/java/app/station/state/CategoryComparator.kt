/*
 * Orders document categories by their label text alone, handing each pair of labels to whatever
 * string comparator the caller supplies.
 */
package app.station.state

import com.velmeria.vault.station_manager.objects.DocumentCategory

class CategoryComparator(private val comparator: Comparator<String>) :
    Comparator<DocumentCategory> {

    override fun compare(
        documentCategory: DocumentCategory,
        documentCategory1: DocumentCategory
    ): Int {
        return comparator.compare(documentCategory.label, documentCategory1.label)
    }
}
