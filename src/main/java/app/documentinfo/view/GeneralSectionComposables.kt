package app.documentinfo.view

import androidx.compose.runtime.Composable
import app.common.LabelValuePair

object GeneralSectionComposables {
    val placeholderComposable: @Composable () -> Unit =
        { }

    /**
     * One sample pair, so the section renders a non-empty list.
     */
    val previewComposable: @Composable () -> Unit =
        {
            GeneralSectionView(generalProperties = listOf(LabelValuePair(label = "label", value = "value")))
        }
}
