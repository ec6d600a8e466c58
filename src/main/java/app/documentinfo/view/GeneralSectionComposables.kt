/*
 * Supplies an empty composable and one rendering the general section with a single sample
 * label/value pair.
 */
package app.documentinfo.view

import androidx.compose.runtime.Composable
import components.documentinfo.model.LabelValuePair

object GeneralSectionComposables {
    val placeholderComposable: @Composable () -> Unit =
        { }

    val previewComposable: @Composable () -> Unit =
        {
            GeneralSectionView(basicList = listOf(LabelValuePair(label = "label", value = "value")))
        }
}
