/*
 * Turns a SortType into a pair of a field name and a direction word, and groups sort types by
 * field and by direction. The when has no else branch, so it must cover every SortType constant.
 */
package app.sort

import app.cache.CacheFieldDefinitions

// Extension functions.

fun SortType.toSortOption(): Pair<String, String> = when (this) {
    // The second element is always the text "Ascending" or "Descending", not a boolean.
    SortType.A_Z -> Pair(CacheFieldDefinitions.nameField.fieldName, "Ascending")
    SortType.Z_A -> Pair(CacheFieldDefinitions.nameField.fieldName, "Descending")
    SortType.DOCUMENT_NUMBER_ASC -> Pair(CacheFieldDefinitions.documentNumberField.fieldName, "Ascending")
    SortType.DOCUMENT_NUMBER_DESC -> Pair(CacheFieldDefinitions.documentNumberField.fieldName, "Descending")
    SortType.EFFECTIVE_DATE_ASC -> Pair(CacheFieldDefinitions.effectiveDateField.fieldName, "Ascending")
    SortType.EFFECTIVE_DATE_DESC -> Pair(CacheFieldDefinitions.effectiveDateField.fieldName, "Descending")
    // Format sorts give their field as a literal string rather than through CacheFieldDefinitions.
    SortType.DOCUMENT_FORMAT_ASC -> Pair("rendition_type__sys", "Ascending")
    SortType.DOCUMENT_FORMAT_DESC -> Pair("rendition_type__sys", "Descending")
    // FIRST pairs with Ascending and LAST pairs with Descending, which matches isAscending below.
    SortType.LAST_VIEWED_DATE_FIRST -> Pair("LastViewedDate", "Ascending")
    SortType.LAST_VIEWED_DATE_LAST -> Pair("LastViewedDate", "Descending")
}

/**
 * True only for the five listed types, so Z_A or LAST_VIEWED_DATE_LAST, for example, gives false.
 */
val SortType.isAscending: Boolean
    get() = listOf(
        SortType.A_Z,
        SortType.DOCUMENT_NUMBER_ASC,
        SortType.EFFECTIVE_DATE_ASC,
        SortType.DOCUMENT_FORMAT_ASC,
        SortType.LAST_VIEWED_DATE_FIRST
    ).contains(this)

val SortType.isEffectiveDateSort: Boolean
    get() = this == SortType.EFFECTIVE_DATE_ASC || this == SortType.EFFECTIVE_DATE_DESC

val SortType.isDocumentFormatSort: Boolean
    get() = this == SortType.DOCUMENT_FORMAT_ASC || this == SortType.DOCUMENT_FORMAT_DESC

val SortType.isNameSort: Boolean
    get() = this == SortType.A_Z || this == SortType.Z_A

val SortType.isDocumentNumberSort: Boolean
    get() = this == SortType.DOCUMENT_NUMBER_ASC || this == SortType.DOCUMENT_NUMBER_DESC

val SortType.isLastViewedDateSort: Boolean
    get() = this == SortType.LAST_VIEWED_DATE_FIRST || this == SortType.LAST_VIEWED_DATE_LAST
