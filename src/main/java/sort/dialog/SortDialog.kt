/*
 * Shows a modal dialog that lets the user pick which field a document list is sorted by, and in
 * which direction. SortDialog is stateless. It reads the current choice from currentSortType and
 * reports every change through onSortChange, so the caller must feed the new SortType back in
 * before the highlight moves. Each option is drawn by SortItemRow. Tapping a row picks that field
 * while keeping the current direction, and tapping its arrow flips the direction of the selected
 * field.
 */
package sort.dialog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.velmeria.vault.station_manager.R
import app.sort.SortType
import app.sort.isAscending
import app.sort.isDocumentFormatSort
import app.sort.isDocumentNumberSort
import app.sort.isEffectiveDateSort
import app.sort.isLastViewedDateSort
import app.sort.isNameSort
import app.theme.AppTheme
import app.ui.support.withTestTag

/**
 * Builds up to five option rows: name, number and format always appear, while last-viewed date and
 * effective date appear only when their flags are true. Choosing an option does not close the
 * dialog. Only the Done text or a dismiss request from the dialog window calls onDismiss.
 */
@Composable
fun SortDialog(
    currentSortType: SortType,
    showLastViewedDate: Boolean,
    showEffectiveDate: Boolean,
    onSortChange: (SortType) -> Unit,
    onDismiss: () -> Unit,
) {
    // Both a dismiss request from the dialog window and the Done text below end up in the same
    // onDismiss callback.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = AppTheme.colors.surface,
            elevation = 0.dp,
        ) {
            Column(
                modifier = Modifier
                    .padding(
                    horizontal = 36.dp,
                    vertical = 26.dp,
                ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(R.string.sort_title),
                    color = AppTheme.colors.title,
                    style = AppTheme.typography.h6,
                )

                Spacer(Modifier.height(36.dp))

                // The last-viewed row is left out entirely when the flag is false, so no
                // LAST_VIEWED_DATE_* value can be chosen from this dialog in that case.
                if (showLastViewedDate) {
                    // The key string is used only to build test tags inside SortItemRow, for
                    // example "CheckIcon-SortByLastViewedTime".
                    val last_viewed_time_sort_key = "SortByLastViewedTime"
                    SortItemRow(
                        key = last_viewed_time_sort_key,
                        label = stringResource(R.string.sort_last_viewed),
                        isSelected = currentSortType.isLastViewedDateSort,
                        isAscending = currentSortType.isAscending,
                        onClick =  {
                            if (currentSortType.isAscending) {
                                // The ascending state maps to LAST_VIEWED_DATE_FIRST and the
                                // descending state to LAST_VIEWED_DATE_LAST, the same pairing that
                                // onToggle uses below.
                                onSortChange(SortType.LAST_VIEWED_DATE_FIRST)
                            } else {
                                onSortChange(SortType.LAST_VIEWED_DATE_LAST)
                            }
                        },
                        onToggle = { isAsc ->
                            onSortChange(
                                if (isAsc) SortType.LAST_VIEWED_DATE_FIRST
                                else SortType.LAST_VIEWED_DATE_LAST
                            )
                        },
                    )
                }

                val document_sort_key = "SortByDocumentName"
                // Switching fields keeps the current direction. For example, if currentSortType
                // reports isAscending false, tapping this row emits Z_A rather than A_Z.
                SortItemRow(
                    key = document_sort_key,
                    label = stringResource(R.string.sort_document_name),
                    isSelected = currentSortType.isNameSort,
                    isAscending = currentSortType.isAscending,
                    onClick =  {
                        if (currentSortType.isAscending) {
                            onSortChange(SortType.A_Z)
                        } else {
                            onSortChange(SortType.Z_A)
                        }
                    },
                    onToggle = { isAsc ->
                        onSortChange(
                            if (isAsc) SortType.A_Z
                            else SortType.Z_A
                        )
                    },
                )

                val document_number_sort_key = "SortByDocumentNumber"
                // Follows the same pattern as the name row, mapping ascending to
                // DOCUMENT_NUMBER_ASC and descending to DOCUMENT_NUMBER_DESC.
                SortItemRow(
                    key = document_number_sort_key,
                    label = stringResource(R.string.sort_document_number),
                    isSelected = currentSortType.isDocumentNumberSort,
                    isAscending = currentSortType.isAscending,
                    onClick =  {
                        if (currentSortType.isAscending) {
                            onSortChange(SortType.DOCUMENT_NUMBER_ASC)
                        } else {
                            onSortChange(SortType.DOCUMENT_NUMBER_DESC)
                        }
                    },
                    onToggle = { isAsc ->
                        onSortChange(
                            if (isAsc) SortType.DOCUMENT_NUMBER_ASC
                            else SortType.DOCUMENT_NUMBER_DESC
                        )
                    },
                )

                // Hidden unless showEffectiveDate is true, which works like the last-viewed flag
                // above.
                if (showEffectiveDate) {
                    val effective_date_sort_key = "SortByEffectiveDate"
                    SortItemRow(
                        key = effective_date_sort_key,
                        label = stringResource(R.string.sort_effective_date),
                        isSelected = currentSortType.isEffectiveDateSort,
                        isAscending = currentSortType.isAscending,
                        onClick =  {
                            if (currentSortType.isAscending) {
                                onSortChange(SortType.EFFECTIVE_DATE_ASC)
                            } else {
                                onSortChange(SortType.EFFECTIVE_DATE_DESC)
                            }
                        },
                        onToggle = { isAsc ->
                            onSortChange(
                                if (isAsc) SortType.EFFECTIVE_DATE_ASC
                                else SortType.EFFECTIVE_DATE_DESC
                            )
                        },
                    )
                }

                val format_sort_key = "SortByFormat"
                // The format row is always shown and is the last option in the list.
                SortItemRow(
                    key = format_sort_key,
                    label = stringResource(R.string.sort_document_format),
                    isSelected = currentSortType.isDocumentFormatSort,
                    isAscending = currentSortType.isAscending,
                    onClick =  {
                        if (currentSortType.isAscending) {
                            onSortChange(SortType.DOCUMENT_FORMAT_ASC)
                        } else {
                            onSortChange(SortType.DOCUMENT_FORMAT_DESC)
                        }
                    },
                    onToggle = { isAsc ->
                        onSortChange(
                            if (isAsc) SortType.DOCUMENT_FORMAT_ASC
                            else SortType.DOCUMENT_FORMAT_DESC
                        )
                    },
                )

                Spacer(Modifier.height(45.dp))

                // Arrangement.End pushes the single Done action to the right edge of the
                // full-width row.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 35.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = stringResource(R.string.done),
                        modifier = Modifier.clickable(onClick = onDismiss),
                        color = AppTheme.colors.accent,
                        style = AppTheme.typography.button,
                    )
                }
            }
        }
    }
}

/**
 * Draws one option row. The row shows a direction arrow only when it is selected, then the label,
 * then a check mark at the far end. The whole row calls onClick. The arrow has its own click
 * handler, which receives the negated direction, so a tap on the arrow flips the order instead of
 * reselecting the field.
 */
@Composable
private fun SortItemRow(
    key: String,
    label: String,
    isSelected: Boolean,
    isAscending: Boolean,
    onClick: () -> Unit,
    onToggle: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // clickable comes before padding, so the tap target includes the 18dp vertical padding around
    // the content.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 0.dp, vertical = 18.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When the row is not selected, a 40dp spacer takes the place of the arrow, so labels in
        // selected and unselected rows start at the same x position.
        if (isSelected) {
            // The same arrow drawable serves both directions. It is rotated 180 degrees for
            // descending, and the test tag ends in "-up" or "-down" to match.
            Icon(
                imageVector = ImageVector.vectorResource(id = R.drawable.ic_sort_order),
                contentDescription = null,
                modifier =
                    Modifier
                        .size(40.dp)
                        .then(
                            Modifier.withTestTag(
                                if (isAscending) "SortOrderIcon-$key-up"
                                else "SortOrderIcon-$key-down"
                            )
                        )
                        .graphicsLayer(rotationZ = if (isAscending) 0f else 180f)
                        .clickable {
                            // The arrow's own clickable handles the tap instead of the row's
                            // onClick. It passes the flipped value, so an ascending row sends
                            // false and the caller picks the descending variant.
                            onToggle(!isAscending)
                        },
            )
        } else {
            Spacer(Modifier.width(40.dp))
        }

        Spacer(Modifier.width(8.dp))

        Text(
            text = label,
            color = AppTheme.colors.primaryText,
            style = AppTheme.typography.body1,
        )

        // The weighted spacer takes up all leftover width, which places the check icon at the
        // right edge of the row.
        Spacer(Modifier.weight(1f))

        if (isSelected) {
            // The check mark is decorative because contentDescription is null. Its test tag
            // carries the row key so each row can be found on its own.
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = null,
                modifier =
                    Modifier
                        .size(34.dp)
                        .withTestTag("CheckIcon-$key"),
                tint = AppTheme.colors.accent,
            )
        }
    }
}
