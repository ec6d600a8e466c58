/*
 * Renders the doc info pages for two hosts. The modal version adds a title line and scrolls as one
 * column. The screen version lists the pages lazily and opens at a chosen index. Both draw each
 * page through PageView, which picks the field list or the supporting documents section by page
 * type. DocInfoEffects shows the state's error dialog, and every user choice travels back as a
 * DocInfoAction through onAction.
 */
package components.documentinfo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.AlertDialog
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.documentinfo.view.DocumentInfoSectionView
import app.documentinfo.view.GeneralSectionView
import app.theme.AppTheme
import app.ui.components.DialogErrorMessage
import app.ui.components.ErrorIcon
import com.velmeria.vault.station_manager.R
import components.documentinfo.model.DocInfoAction
import components.documentinfo.model.DocInfoPage
import components.documentinfo.model.LabelValuePair
import components.documentinfo.model.RenditionsState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The modal's body: the document's title line above its pages. */
@Composable
fun DocInfoBody(
    header: String,
    details: List<DocInfoPage>,
    onAction: (DocInfoAction) -> Unit,
) {
    // verticalScroll on a plain Column composes every page at once, which suits the short list a
    // modal holds.
    Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        Text(
            text = header,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            color = AppTheme.colors.textPrimary,
            style = AppTheme.typography.subtitle1,
        )
        details.forEach { page -> PageView(page, onAction) }
    }
}

/** The screen's body: its pages one below the other, opened at the selected one. */
@Composable
fun DocInfoBody(
    pages: List<DocInfoPage>,
    selectedIndex: Int,
    onAction: (DocInfoAction) -> Unit,
) {
    // The index is read only when the list state is first remembered; a later selectedIndex does
    // not scroll an existing list.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = selectedIndex)
    LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
        // Pages carry no key, so items are tracked by position.
        itemsIndexed(pages) { _, page -> PageView(page, onAction) }
    }
}

@Composable
private fun PageView(page: DocInfoPage, onAction: (DocInfoAction) -> Unit) {
    // Exhaustive over the sealed page types, so a new DocInfoPage subtype needs a branch here.
    when (page) {
        is DocInfoPage.General -> GeneralSectionView(basicList = page.fields)
        is DocInfoPage.SupportingDocs -> SupportingDocsSection(page.renditions, onAction)
    }
}

/**
 * Supporting documents, each opening on click. When some renditions are not cached, an error icon
 * beside the title shows how many.
 */
@Composable
private fun SupportingDocsSection(
    renditions: RenditionsState,
    onAction: (DocInfoAction) -> Unit,
) {
    DocumentInfoSectionView(
        sectionName = stringResource(R.string.document_info_supporting_section_title).uppercase(),
        placeholder = {
            if (renditions.missingCount > 0) {
                ErrorIcon(onClick = { onAction(DocInfoAction.ShowErrorDialog) })
            }
        },
        empty = {
            Column(modifier = Modifier.fillMaxWidth()) {
                // Rows follow the renditions' list order. A rendition named Manual with major 3
                // and minor 1 reads "Manual (v3.1)".
                renditions.renditions.forEach { item ->
                    Text(
                        text = "${item.name} (v${item.majorVersion}.${item.minorVersion})",
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onAction(DocInfoAction.OpenDocument(item.id)) }
                            .padding(horizontal = 20.dp, vertical = 12.dp),
                        color = if (item.isCached) AppTheme.colors.textPrimary else AppTheme.colors.textSecondary,
                        style = AppTheme.typography.body1,
                    )
                }
            }
        },
    )
}

/**
 * Shows the state's error dialog. Confirming runs the message's action in scope; either button
 * then sends DismissDialog.
 */
@Composable
fun DocInfoEffects(
    dialogError: DialogErrorMessage,
    onAction: (DocInfoAction) -> Unit,
    scope: CoroutineScope,
) {
    val context = LocalContext.current
    // An empty resolved title drops the title slot entirely rather than drawing a blank line.
    val title = dialogError.title.resolve(context)
    // Tapping outside sends DismissDialog without running the action. The button launches the
    // action in scope and sends DismissDialog at once, without waiting for the action; when the
    // action is null, it only dismisses.
    AlertDialog(
        onDismissRequest = { onAction(DocInfoAction.DismissDialog) },
        title = if (title.isEmpty()) null else ({ Text(text = title) }),
        text = { Text(text = dialogError.message.resolve(context)) },
        confirmButton = {
            TextButton(onClick = {
                scope.launch { dialogError.action?.invoke() }
                onAction(DocInfoAction.DismissDialog)
            }) {
                Text(text = stringResource(android.R.string.ok))
            }
        },
    )
}
