package app.documents

import app.document.DocumentUiData

/**
 * The UI state of the recents popup.
 *
 * @property isCategoriesEnabled whether categories are enabled.
 * @property documents the documents to display.
 * @property categoryText the labels of the selected categories joined into one text, or null.
 */
data class RecentsPopupUiState(
    val isCategoriesEnabled: Boolean = false,
    val documents: List<DocumentUiData> = emptyList(),
    val categoryText: String? = null,
)
