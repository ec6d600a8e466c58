/*
 * Provides the shared category ordering and a check for a list that holds only the "all" category.
 * The comparator is built once; its label comparison runs only when the unassigned check ties.
 */
package app.station.state

import com.velmeria.vault.station_manager.objects.DocumentCategory

/**
 * Compares document categories. The unassigned category is sorted after all others;
 * the rest of the categories are compared by label, ignoring case.
 */
private val CATEGORY_COMPARATOR: Comparator<DocumentCategory> =
    Comparator<DocumentCategory> { category, category1 -> compareCategories(category, category1) }.then(
        CategoryComparator(String.CASE_INSENSITIVE_ORDER)
    )

/**
 * Every access returns the same comparator instance.
 */
val categoryComparator: Comparator<DocumentCategory>
    get() = CATEGORY_COMPARATOR

private fun compareCategories(
    documentCategory: DocumentCategory,
    documentCategory1: DocumentCategory
): Int {
    // Returns 1 when only the first is unassigned and -1 when only the second is. It returns 0
    // when both or neither are unassigned, which passes the pair on to the label order.
    return if (documentCategory.isUnassignedCategory && !documentCategory1.isUnassignedCategory) {
        1
    } else if (!documentCategory.isUnassignedCategory && documentCategory1.isUnassignedCategory) {
        -1
    } else {
        0
    }
}

fun containsOnlyAllCategory(documentCategoryList: List<DocumentCategory>): Boolean {
    // Only a list of exactly one category can qualify, and only if that category's public key is
    // "all". An empty list or a longer one returns false.
    if (documentCategoryList.isNotEmpty() && documentCategoryList.size == 1) {
        for (documentCategory in documentCategoryList) {
            if (documentCategory.publicKey == "all") {
                return true
            }
        }
    }
    return false
}
