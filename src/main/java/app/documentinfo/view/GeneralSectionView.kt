/*
 * Renders the general section of document info by passing an uppercased, localized title and a
 * list of label/value rows to DocumentInfoSectionView, leaving its header placeholder empty.
 */
package app.documentinfo.view

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.velmeria.vault.station_manager.R
import components.documentinfo.model.LabelValuePair
import app.ui.support.itemsWithDividers

@Composable
fun GeneralSectionView(
    basicList : List<LabelValuePair>,
    modifier: Modifier = Modifier
) {
    // The body list is given a fixed height of minHeight plus 1dp per entry. For example, with
    // minHeight 48dp and three pairs the height is 147dp, and an empty list gives a height of
    // zero.
    DocumentInfoSectionView(
        sectionName = stringResource(id = R.string.document_info_general_section_title).uppercase(),
        modifier = modifier
            .fillMaxWidth()
            .wrapContentHeight(),
        placeholder = {},

        empty = {
            LazyColumn(modifier = Modifier.height((minHeight + 1.dp) * basicList.size)) {
                itemsWithDividers(basicList) { idx ->
                    val label = basicList[idx].label
                    val value = basicList[idx].value
                    // A null value is shown as an empty string, so every label still gets its row.
                    DocumentInfoRowContent(
                        label,
                        value ?: ""
                    )
                }
            }
        }
    )
}
