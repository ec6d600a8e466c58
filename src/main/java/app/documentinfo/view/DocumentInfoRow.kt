/*
 * Renders one label/value pair as a full-width column at least 80 dp tall. The label sits above
 * the value, and each is cut to one line with an ellipsis and coloured from the app theme.
 */
package app.documentinfo.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.theme.AppTheme

/**
 * Shared minimum height. With 12 dp vertical padding on each side, at least 56 dp remain for the
 * two text lines.
 */
val minHeight: Dp = 80.dp

@Composable
fun DocumentInfoRowContent(label: String, value: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first. SpaceBetween pushes the label to the top and the value to
    // the bottom whenever the minimum height exceeds the text height.
    Column(modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = minHeight)
            .padding(horizontal = 20.dp,
                     vertical = 12.dp),
           verticalArrangement = Arrangement.SpaceBetween,
           horizontalAlignment = Alignment.CenterHorizontally) {
        // Filling the width keeps each text start-aligned despite the column's centre alignment,
        // and any longer text ends in an ellipsis at the padded width.
        Text(text = label,
             modifier = Modifier.fillMaxWidth(),
             color = AppTheme.colors.labelText,
             overflow = TextOverflow.Ellipsis,
             maxLines = 1,
             style = AppTheme.typography.labelStyle)

        Text(text = value,
             modifier = Modifier.fillMaxWidth(),
             color = AppTheme.colors.valueText,
             overflow = TextOverflow.Ellipsis,
             maxLines = 1,
             style = AppTheme.typography.valueStyle)
    }
}
