/*
 * Renders the document title bar's back button, an icon button sized from a dimension resource
 * that reports a back-click event through the caller's onAction callback.
 */
package app.search2

import androidx.compose.foundation.layout.size
import androidx.compose.material.IconButton
import androidx.compose.material.LocalContentAlpha
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import com.velmeria.vault.station_manager.R
import app.documents.BackIconClick
import app.documents.ViewerEvent

@Composable
public fun DocumentTitleBarBackButton(
    onAction: (ViewerEvent) -> Unit,
    modifier: Modifier = Modifier
) {
    // Full content alpha keeps the icon at full opacity instead of any alpha inherited from the
    // enclosing app bar.
    CompositionLocalProvider(LocalContentAlpha provides 1.0f) {
        IconButton(
            onClick = {
                onAction(BackIconClick.instance)
            },
            modifier = modifier.size(dimensionResource(R.dimen.document_titlebar_button_size)),
            content = DocumentTitleBarBackButtonSingletons.backButtonIcon
        )
    }
}
