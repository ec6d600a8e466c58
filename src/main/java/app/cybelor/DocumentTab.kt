/*
 * Draws one document tab as a clickable, bordered box whose background colour, close button and
 * bottom accent bar all depend on whether it is selected. Inside, a row shows an icon chosen by
 * the video flag and a single-line title that is cut short with an ellipsis. Clicks on the tab
 * body go to onClick, and the close button, which appears only on the selected tab, goes to
 * onCloseClick. A preview draws a non-video tab and a video tab for each selection state that the
 * provider supplies.
 */
package app.cybelor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import androidx.compose.ui.unit.dp
import app.theme.AppTheme
import app.documents.DocumentTabUiData
import commonui.RenditionIcon

@Composable
fun DocumentTab(
    selected: Boolean,
    uiData: DocumentTabUiData,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
    onCloseClick: () -> Unit = {},
) {
    val background = if (selected) AppTheme.colors.tabSelectedBackground else AppTheme.colors.tabBackground
    // The caller's modifier is applied first, so a width it sets (such as the one from the tabs
    // row) limits the click area, border and background.
    Box(
        modifier = modifier
            .clickable { onClick() }
            .border(0.5f.dp, AppTheme.colors.tabBorder)
            .background(background),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            RenditionIcon(
                modifier = Modifier.padding(8.dp),
                isVideo = uiData.isVideo,
            )
            // weight(1f) gives the title whatever width the icon and the close button leave.
            // wrapContentWidth(Start) keeps a short title at the left of that space.
            Text(
                text = uiData.title,
                modifier = Modifier
                    .weight(1f)
                    .wrapContentWidth(Alignment.Start),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = AppTheme.typography.tabTitle,
            )
            // Only the selected tab can be closed from here, and its button reports to
            // onCloseClick instead of onClick.
            if (selected) {
                IconButton(onClick = onCloseClick) {
                    // With a null contentDescription, the close icon has no spoken label for
                    // accessibility.
                    Icon(imageVector = Icons.Filled.Close, contentDescription = null)
                }
            }
        }
        // The accent bar is drawn after the row, so it lies over the row's content at the bottom
        // centre, at 90% of the tab's width.
        if (selected) {
            Box(
                modifier = Modifier
                    .height(2.dp)
                    .fillMaxWidth(0.9f)
                    .align(Alignment.BottomCenter)
                    .background(MaterialTheme.colors.primary),
            )
        }
    }
}

/**
 * The preview runs once for each provider value, giving two previews that each hold two tabs
 * differing only in id and isVideo.
 */
@Preview
@Composable
internal fun DocumentTabPreview(
    @PreviewParameter(PreviewBooleanProvider::class) selected: Boolean
) {

    Column {
        DocumentTab(
            selected = selected,
            uiData = DocumentTabUiData(
                stationDocId = "1",
                title = "Test Station Manager Document",
                isVideo = false,
            ),
        )
        // Padding alone gives this Spacer its size, which is 12dp of height between the two tabs.
        Spacer(modifier = Modifier.padding(bottom = 12.dp))
        DocumentTab(
            selected = selected,
            uiData = DocumentTabUiData(
                stationDocId = "2",
                title = "Test Station Manager Document",
                isVideo = true,
            ),
        )
    }
}

/** Supplies both selection states to the tab preview. */
class PreviewBooleanProvider : PreviewParameterProvider<Boolean> {
    /**
     * Selected is drawn first, then unselected.
     */
    override val values: Sequence<Boolean> = sequenceOf(true, false)
}
