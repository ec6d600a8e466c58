/*
 * Lays out a titled document-info section as a full-width column. Its top row shows the section
 * name followed by an optional placeholder slot, and below that a rounded surface holds the
 * section body. Callers supply content through the two composable lambdas, which draw nothing by
 * default.
 */
package app.documentinfo.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.theme.AppTheme

/**
 * placeholder is drawn next to the title and empty is drawn inside the rounded body card; if
 * either is omitted, that slot simply stays blank.
 */
@Composable
fun DocumentInfoSectionView(
    sectionName: String,
    modifier: Modifier = Modifier,
    placeholder: @Composable () -> Unit = {},
    empty: @Composable () -> Unit = {}
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(AppTheme.colors.background)
            .wrapContentHeight(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {

            // Both the Text and the Box align CenterVertically, which overrides the row's Top
            // alignment so title and placeholder share a centre line. The 40dp start inset sets
            // the title further in than the card's 20dp side margin.
            Text(
                text = sectionName,
                modifier = Modifier.align(Alignment.CenterVertically).padding(start = 40.dp),
                color = AppTheme.colors.onSurface,
                style = AppTheme.typography.body
            )
            Box(
                Modifier
                    .align(Alignment.CenterVertically)
                    .padding(start = 10.dp)
                ,
                contentAlignment = Alignment.TopStart
            ) {
                placeholder()
            }
        }
        // Body card: 20dp horizontal and 12dp vertical padding around a surface with 10dp rounded
        // corners, filled with the theme's surface colour so it stands apart from the column's
        // background colour.
        Surface(
            modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            shape = RoundedCornerShape(10.dp),
            color = AppTheme.colors.surface
        ) {
            empty()
        }
    }
}
