/*
 * Shows a modal dialog with a document's information: a title bar with a close button, a body
 * built from the state's header and details, and a snackbar host on top. The modal keeps no state
 * of its own; every user input reaches the caller only as a DocInfoAction through onAction. A
 * pending effect in the state is passed to DocInfoEffects with a coroutine scope held by this
 * composable.
 */
package components.documentinfo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.velmeria.vault.station_manager.R
import commonui.CloseButton
import components.documentinfo.model.DocInfoAction
import components.documentinfo.model.DocInfoUiState
import app.theme.AppTheme

/**
 * With the default onAction every action is dropped, so the dialog stays open until the caller
 * stops composing it.
 */
@Composable
fun DocInfoModal(
    uiState: DocInfoUiState,
    onAction: (DocInfoAction) -> Unit = {},
    snackbarHostState: SnackbarHostState = remember { SnackbarHostState() },
) {
    // The scope is tied to this composable, so work that DocInfoEffects launches in it is
    // cancelled once the modal leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // An outside tap or back press sends the same Close action as the close button; the dialog
    // only closes when the caller stops composing it.
    Dialog(onDismissRequest = { onAction(DocInfoAction.Close) }) {
        Box(
            // Draw a rectangle shape with rounded corners inside the dialog
            modifier = Modifier
                .clip(RoundedCornerShape(4))
                .background(AppTheme.colors.surface),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                TitleBar(onAction = onAction)
                DocInfoBody(
                    header = uiState.header,
                    details = uiState.details,
                    onAction = onAction
                )
                Spacer(modifier = Modifier.height(8.dp))
            }
            // Declared after the Column, so snackbars are drawn over the title and body.
            SnackbarHost(hostState = snackbarHostState)
        }
    }

    // This sits outside the Dialog content, so the effect is handled in the caller's composition
    // whenever the state holds one.
    uiState.effect?.let { effect ->
        DocInfoEffects(effect, onAction, coroutineScope)
    }
}

@Composable
private fun TitleBar(
    onAction: (DocInfoAction) -> Unit,
) {
    Box(
        modifier = Modifier
            .background(MaterialTheme.colors.background),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            // Title string resource id
            text = LocalContext.current.getString(R.string.doc_info),
            modifier = Modifier
                .padding(22.dp)
                .fillMaxWidth()
                .wrapContentSize(align = Alignment.BottomCenter),
            color = MaterialTheme.colors.onPrimary,
            style = AppTheme.typography.title
        )
        // The button shares the Box with the title, and full width plus end alignment puts it in
        // the top-right corner.
        CloseButton(
            onClick = { onAction(DocInfoAction.Close) },
            modifier = Modifier
                .padding(8.dp)
                .fillMaxWidth()
                .wrapContentWidth(align = Alignment.End)
        )
    }
}
