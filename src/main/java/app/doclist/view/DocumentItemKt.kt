package app.doclist.view

import com.velmeria.vault.station_manager.R
import app.document.DocumentUiData
import app.search.SearchUIData
import app.station.state.DocumentStatus
import app.version.ChangeType
import app.theme.AppTheme
import app.ui.components.ErrorIcon
import app.ui.support.withTestTag
import commonui.CircularCheckbox
import commonui.RenditionIcon
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Shows an error icon for a failed document.
 *
 * @param onClick Callback triggered when the user taps the icon.
 */
@Composable
private fun docErrorIcon(
    modifier: Modifier = Modifier,
    onClick: () -> Unit = NoopErrorIconClick,
) {
    ErrorIcon(
        onClick = onClick,
        modifier = modifier.withTestTag("DocErrorIcon"),
    )
}

/**
 * Shows the rendition icon of a document, marked as in progress when the
 * document's status is [DocumentStatus.INPROGRESS].
 */
@Composable
private fun docIcon(doc: DocumentUiData, modifier: Modifier = Modifier) {
    // Only INPROGRESS marks the icon as in progress; a FAILED document gets the normal icon and
    // relies on the row's error icon instead.
    val isDocInProgress = doc.documentStatus == DocumentStatus.INPROGRESS
    RenditionIcon(
        modifier = modifier,
        isDocInProgress = isDocInProgress,
        isVideo = doc.isVideo
    )
}

/**
 * Shows a clickable info icon.
 *
 * @param onClick Callback triggered when the icon is tapped.
 */
@Composable
private fun docInfoIcon(
    modifier: Modifier = Modifier,
    onClick: () -> Unit = NoopInfoIconClick,
) {
    // The clickable area equals the 40dp size because clickable wraps the sized box.
    Image(
        imageVector = ImageVector.vectorResource(id = R.drawable.ic_info_circle),
        contentDescription = null,
        modifier = modifier.clickable(onClick = onClick).size(40.dp).withTestTag("DocInfoIcon")
    )
}

/**
 * Column with the document's name, number and search details.
 *
 * @param modifier Modifier applied to this composable.
 */
@Composable
private fun docNameDetail(
    doc: DocumentUiData,
    searchUiData: SearchUIData,
    modifier: Modifier = Modifier
) {
    // The name, number and detail rows are stacked with 5dp gaps. The gap before the detail row
    // stays even when searchDetails draws nothing.
    Column(modifier = modifier) {
        documentName(doc = doc, searchUiData = searchUiData)
        Spacer(Modifier.height(5.dp))
        documentNumber(doc = doc, searchUiData = searchUiData)
        Spacer(Modifier.height(5.dp))
        searchDetails(doc, searchUiData)
    }
}

/**
 * Displays a small chip indicating the document's update state (e.g. NEW/UPDATED).
 */
@Composable
private fun docUpdateStateChip(
    text: String,
    color: Color = AppTheme.colors.textSecondary
) {
    // The background is a fixed color that does not follow the theme. Only the text color can be
    // overridden.
    Surface(shape = RoundedCornerShape(16.dp), color = Color(0xFFD1E1FA)) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 2.dp),
            color = color,
            maxLines = 1,
            style = AppTheme.typography.labelSmall
        )
    }
}

/**
 * Renders a single document row.
 *
 * The row layout is:
 * ```
 * [CircularCheckbox] [icon] [name + version + docNumber + details + optional update chip]
 *            [error icon?] [info icon?]
 * ```
 *
 * Visual behavior:
 * - When [checkboxEnabled] is non-null, a [CircularCheckbox] appears;
 *   it is disabled for items that aren't available (FAILED or INPROGRESS).
 * - Items that aren't available are dimmed.
 * - When tapping on an available item, the whole row calls [onClick].
 * - When the document has a [DocumentStatus.FAILED] status, an [docErrorIcon] appears
 *   on the right side of the row, followed by a small spacer.
 * - [onInfoClick] is optional; pass it to show an info icon button.
 *
 * @param document       The UI-level document model to display.
 * @param searchUIData   Search state and hit highlights used for the texts.
 * @param isSelected     Whether this item is currently part of the multi-select set.
 * @param onClick        Callback triggered when the row is tapped.
 * @param onErrorClick   Callback triggered when the error icon is tapped on a failed item.
 * @param onInfoClick    Optional callback for the info icon button. Pass `null` to hide it.
 * @param iconSize       Size of the leading [RenditionIcon].
 * @param checkboxEnabled Controls whether the checkbox is active (clickable) or disabled.
 *                           Pass `null` to hide the checkbox entirely. When non-null value is `false`,
 *                           the checkbox is greyed-out but still visible.
 * @param modifier       Optional outer modifier.
 */
@Composable
internal fun documentItem(
    document: DocumentUiData,
    searchUIData: SearchUIData,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
    iconSize: Dp = 44.dp,
    checkboxEnabled: Boolean? = null,
    onClick: () -> Unit = NoopItemClick,
    onErrorClick: () -> Unit = NoopItemErrorClick,
    onInfoClick: (() -> Unit)? = NoopItemInfoClick,
) {
    // Any status other than FAILED or INPROGRESS, including SUCCESS, counts as available.
    val isFailed = document.documentStatus == DocumentStatus.FAILED
    val isAvailable =
        document.documentStatus != DocumentStatus.FAILED && document.documentStatus != DocumentStatus.INPROGRESS

    // Only the leading icon and the name column take this dimming. The checkbox, error icon and
    // info icon build on a fresh Modifier, so they stay at full opacity.
    val contentModifier = if (isAvailable) {
        Modifier.alpha(1f)
    } else {
        Modifier.alpha(0.3f)
    }

    // Unavailable rows get no row click, so onClick never fires for FAILED or INPROGRESS items.
    // The error and info icons keep their own clicks.
    val rowModifier = if (isAvailable) {
        modifier.clickable(onClick = onClick)
    } else modifier

    // The leading icon's later alpha(1f) multiplies with the 0.3 from contentModifier, so dimmed
    // rows keep a dimmed icon.
    Row(
        modifier = rowModifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // ── Checkbox (multi-select mode) ────────────────────────────────────
        if(checkboxEnabled!=null){
            // The checkbox is active only when the caller enables it and the item is available.
            // Its checked state comes only from isSelected.
            CircularCheckbox(
                selected = isSelected,
                partial = !(checkboxEnabled && isAvailable),
                modifier = Modifier.padding(end = 12.dp),
            )
        }

        // ── Leading icon ────────────────────────────────────────────────────
        docIcon(document, contentModifier.align(Alignment.CenterVertically).alpha(1f).size(iconSize))

        // ── Name / version / doc number / detail column ──────────────────
        docNameDetail(doc = document, searchUiData = searchUIData,
            modifier = contentModifier.weight(1f).padding(horizontal = 10.dp, vertical = 3.dp),
        )

        // ── Trailing error icon (failed items only) ─────────────────────────
        if(isFailed) {
            // The error icon and its 20dp gap come before the info icon, so a failed item with an
            // info callback shows both, in that order.
            docErrorIcon(Modifier.align(alignment = Alignment.CenterVertically), onClick = onErrorClick)
            // Small visual gap between docErrorIcon and potential info icon
            Spacer(Modifier.width(20.dp))
        }

        // ── Trailing info icon (when callback provided) ─────────────────────
        if (onInfoClick != null)
            // The default NoopItemInfoClick is non-null, so the icon shows unless the caller
            // passes null explicitly.
            docInfoIcon(Modifier.align(alignment = Alignment.CenterVertically), onClick = onInfoClick)
    }
}

// ═════════════════════════════════════════════════════════════════════════════
//  Internal sub-composable helpers
// ═════════════════════════════════════════════════════════════════════════════

/** Displays the document name with its version. */
@Composable
private fun documentName(doc: DocumentUiData, searchUiData: SearchUIData) {
    Row(verticalAlignment = Alignment.CenterVertically) {

        // Highlights are looked up by stationDocumentId. A document with no entry always shows its
        // plain name.
        val hitHighlight = searchUiData.hitHighlights[doc.stationDocumentId]

        val name = hitHighlight?.let{
            // The highlighted title is used only while searching and when titleText is present.
            // Every branch appends the version, e.g. major 2 and minor 1 give "Report (v2.1)".
            if(searchUiData.isSearching && hitHighlight?.titleText != null) {
                buildAnnotatedString {
                    this.append(hitHighlight.titleText)
                    this.append(" (v${doc.major}.${doc.minor})")
                }
            } else {
                buildAnnotatedString {
                    this.append(doc.name + " (v${doc.major}.${doc.minor})")
                }
            }

        }?: run {
            buildAnnotatedString {
                this.append(doc.name + " (v${doc.major}.${doc.minor})")
            }
        }
        Text(
            text = name,
            modifier = Modifier
                .align(alignment = Alignment.CenterVertically),
            color = AppTheme.colors.textPrimary,
            style = AppTheme.typography.titleMedium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
    }
}

/** Displays the document number and its update state chip (if any). */
@Composable
private fun documentNumber(doc: DocumentUiData, searchUiData: SearchUIData) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        val hitHighlight = searchUiData.hitHighlights[doc.stationDocumentId]
        // Only NEW and UPDATED produce a label. Any other ChangeType gives null, and no chip is
        // drawn.
        val updateState = when (doc.updateState) {
            ChangeType.NEW -> stringResource(R.string.title_new)
            ChangeType.UPDATED -> stringResource(R.string.title_updated)
            else -> null
        }

        // The highlighted subtitle is used only while searching and when present. Every other case
        // falls back to the plain docNumber.
        val subtitle = hitHighlight?.let {
            if (searchUiData.isSearching && hitHighlight?.subtitleText != null) {
                hitHighlight?.subtitleText
            } else {
                buildAnnotatedString {
                    this.append(doc.docNumber)
                }
            }
        } ?: run {
            buildAnnotatedString {
                this.append(doc.docNumber)
            }
        }



        Text(
            text = subtitle,
            color = AppTheme.colors.textSecondary,
            style = AppTheme.typography.bodyMedium,
            maxLines = 1,
        )
        // A blank string resource also hides the chip and its 10dp spacer.
        if (updateState != null && !updateState.isBlank()) {
            Spacer(Modifier.width(10.dp))
            docUpdateStateChip(updateState)
        }
    }
}

/** Shows the search hit detail while searching, otherwise the document's effective date. */
@Composable
private fun searchDetails(doc: DocumentUiData, searchUiData: SearchUIData) {
    val detailedText = searchUiData.hitHighlights[doc.stationDocumentId]?.detailedText
    val detail = doc.effectiveDate
    // Search detail text takes precedence over the effective date. If the detail is absent and the
    // date is blank, nothing is drawn.
    if (searchUiData.isSearching && detailedText != null) {
        Text(
            text = detailedText,
            color = AppTheme.colors.textSecondary,
            style = AppTheme.typography.bodyMedium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    } else if (!detail.isBlank()) {
        Text(
            text = detail,
            color = AppTheme.colors.textSecondary,
            style = AppTheme.typography.bodyMedium,
            maxLines = 1
        )
    }
}

// ═════════════════════════════════════════════════════════════════════════════
//  Index-based sample value helpers
// ═════════════════════════════════════════════════════════════════════════════

/**
 * Maps an [index] to a [DocumentStatus] or `null`:
 * - `% 3 == 0` → [DocumentStatus.INPROGRESS]
 * - `% 5 == 0` → [DocumentStatus.FAILED]
 * - `% 8 == 0` → `null`
 * - else       → [DocumentStatus.SUCCESS]
 */
fun statusOf(index: Int): DocumentStatus? = when {
    // Checks run in order, so the first match wins. 15 gives INPROGRESS, 10 gives FAILED, 24 gives
    // INPROGRESS, and only multiples of 8 not divisible by 3 or 5 (8, 16, 32) give null. 0 gives
    // INPROGRESS.
    index % 3 == 0 -> DocumentStatus.INPROGRESS
    index % 5 == 0 -> DocumentStatus.FAILED
    index % 8 == 0 -> null
    else -> DocumentStatus.SUCCESS
}

/**
 * Maps an [index] to a [ChangeType] value:
 * - `% 2 == 0` → [ChangeType.NEW]
 * - `% 5 == 0` → [ChangeType.UPDATED]
 * - else       → [ChangeType.NONE]
 */
fun changeTypeOf(index: Int): ChangeType = when {
    // Even indices take NEW first, so 10 gives NEW. UPDATED only appears for odd multiples of 5,
    // such as 5, 15 and 25. 0 gives NEW.
    index % 2 == 0 -> ChangeType.NEW
    index % 5 == 0 -> ChangeType.UPDATED
    else -> ChangeType.NONE
}
