package components.documentinfo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.velmeria.vault.station_manager.R
import app.ui.components.TitleBar
import app.ui.components.WarningModeBar
import components.documentinfo.model.DocInfoAction
import components.documentinfo.model.DocInfoUiState
import app.theme.AppTheme

/**
 * The root composable of the doc info screen.
 * Delegates all decisions to the state and action handler.
 * Renders layout and effects only.
 */
@Composable
public fun DocInfoScreen(
    uiState: DocInfoUiState,
    onAction: (DocInfoAction) -> Unit = {},
)
{

    /*region properties*/

    /*region ui state */
    val pages = uiState.pages
    // Read once per recomposition; every value shown below comes from uiState, so the screen holds
    // no state of its own.
    val stats = uiState.stats
    val dialogError = uiState.dialogError
    /*endregion ui state */

    // Coroutine scope handed to the effects.
    /*region screen */
    val coroutineScope = rememberCoroutineScope()
    /*endregion screen */

    /*endregion properties */

    /*region Compose */
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppTheme.colors.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    )
    {
        /*region title bar */
        TitleBar(
            title = stringResource(R.string.doc_info),
            onBackClick = { onAction(DocInfoAction.Back) },

            actionList = emptyList(),
            onActionClick = {},

            modifier = Modifier.fillMaxWidth()
        )
        /*endregion title bar */

        /*region warning mode bar */
        if (stats.showWarningModeBar)
        {
            // ifBlank is inline, which is why the composable stringResource call is allowed inside
            // its lambda. An empty or whitespace-only bannerText falls back to the shared warning
            // text.
            val bannerText = stats.bannerText.ifBlank {
                stringResource(R.string.global_warning_mode_warning_banner_text)
            }
            // Tapping only sends ClearWarningMode. The bar stays until the state clears
            // showWarningModeBar.
            WarningModeBar(
                text = bannerText,
                onClick = {
                    onAction(DocInfoAction.ClearWarningMode)
                }
            )
        }
        /*endregion warning mode bar */

        /*region doc info body */
        DocInfoBody(pages, uiState.selectedIndex, onAction)
        /*endregion doc info body*/
    }

    /*region effects */
    if (dialogError != null) {
        // Composed only while dialogError is non-null. The scope belongs to DocInfoScreen, so jobs
        // launched in it are not cancelled when the error clears. They end only when this screen
        // leaves composition.
        DocInfoEffects(dialogError, onAction, coroutineScope)
    }
    /*endregion effects */
    /*endregion Compose */
}
