/*
 * Holds ready-made composable lambdas for the document info section: two that draw nothing, a
 * documents icon, a fixed-height spacer, and a Supporting Documents section built from the icon
 * and spacer.
 */
package app.documentinfo.view

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import com.velmeria.vault.station_manager.R
import app.theme.AppTheme

object DocumentInfoSectionComposables {
    val placeholderComposable: @Composable () -> Unit =
        { }

    val emptyComposable: @Composable () -> Unit =
        { }

    /**
     * A null contentDescription leaves the icon without a spoken label, marking it as decorative.
     */
    val iconComposable: @Composable () -> Unit =
        {
            Icon(imageVector = ImageVector.vectorResource(id = R.drawable.ic_documents),
                 contentDescription = null,
                 tint = AppTheme.colors.icon)
        }

    /**
     * Fills the width at a fixed 200 dp height and draws nothing, so it only reserves space.
     */
    val boxComposable: @Composable () -> Unit =
        {
            Box(modifier = Modifier
                    .fillMaxWidth()
                    .height(height = 200.dp))
        }

    /**
     * Passes the icon as the placeholder content and the 200 dp box as the empty content.
     */
    val supportingDocumentsComposable: @Composable () -> Unit =
        {
            DocumentInfoSectionView(sectionName = "Supporting Documents",
                                    placeholder = iconComposable,
                                    empty = boxComposable)
        }
}
