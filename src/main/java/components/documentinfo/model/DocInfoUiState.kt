package components.documentinfo.model

import app.cache2.VaultDocument
import app.ui.components.DialogErrorMessage
import app.ui.components.WarningModeBarUiData

data class LabelValuePair(val label: String, val value: String?)

data class RenditionItem(
    val id: String,
    val name: String,
    val docId: Int,
    val majorVersion: Int,
    val minorVersion: Int,
    val isVideo: Boolean,
    val isCached: Boolean,
)

data class RenditionsState(
    val renditions: List<RenditionItem> = emptyList(),
    val missingCount: Int = 0,
)

/** One page of the doc info body: the document's fields, then its supporting documents. */
sealed class DocInfoPage {
    data class General(val fields: List<LabelValuePair>) : DocInfoPage()
    data class SupportingDocs(val renditions: RenditionsState) : DocInfoPage()
}

data class DocInfoUiState(
    val document: VaultDocument? = null,
    val filterOptions: List<LabelValuePair> = emptyList(),
    val renditions: RenditionsState = RenditionsState(),
    val stats: WarningModeBarUiData = WarningModeBarUiData(),
    val dialogError: DialogErrorMessage? = null,
    val selectedIndex: Int = 0,
) {
    /** The modal's title line: name and version. */
    val header: String
        get() = document?.let { "${it.name.orEmpty()} (v${it.majorVersion ?: 0}.${it.minorVersion ?: 0})" }.orEmpty()

    /** The document's fields, then its supporting documents when it has any. */
    val pages: List<DocInfoPage>
        get() = listOf(DocInfoPage.General(filterOptions)) +
            if (renditions.renditions.isEmpty()) emptyList() else listOf(DocInfoPage.SupportingDocs(renditions))

    /** The modal shows the same pages as the screen. */
    val details: List<DocInfoPage> get() = pages

    val effect: DialogErrorMessage? get() = dialogError
}
