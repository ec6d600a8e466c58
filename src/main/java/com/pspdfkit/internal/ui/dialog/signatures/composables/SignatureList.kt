/*
 * Shows the saved signatures as a scrollable list with a multi-select mode, or an animated
 * empty-state message when there are none. SignatureList owns the selection state and passes it to
 * buildSignatureItems, which creates one SignatureListItem row per signature and turns taps and
 * long presses into SignatureEvent callbacks. A long press starts selection mode, and while
 * anything is selected, taps toggle items instead of reporting a click. The parent resets the
 * selection by passing clearSelection as true.
 */
@file:SuppressLint("UsingMaterialAndMaterial3Libraries")

package com.pspdfkit.internal.ui.dialog.signatures.composables

import android.annotation.SuppressLint
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.dimensionResource
import com.pspdfkit.R
import com.pspdfkit.internal.ui.dialog.signatures.composables.util.SignatureEvent
import com.pspdfkit.internal.ui.dialog.signatures.composables.util.rememberSelection
import com.pspdfkit.signatures.Signature

@Composable
internal fun SignatureList(
    signatures: List<Signature>,
    onSignatureEvent: (SignatureEvent) -> Unit,
    clearSelection: Boolean,
    modifier: Modifier,
) {
    val selection: SnapshotStateList<Signature> = rememberSelection()

    // Keyed on the flag, so the effect reruns only when clearSelection changes value; if it stays
    // true, the selection is not cleared again.
    LaunchedEffect(clearSelection) {
        if (clearSelection) {
            selection.clear()
            onSignatureEvent(SignatureEvent.SelectionCleared)
        }
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // The list is composed only when there is something to show, so empty input leaves just
        // the message below.
        if (signatures.isNotEmpty()) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
            ) {
                buildSignatureItems(signatures, selection, onSignatureEvent)
            }
        }

        return@Box AnimatedVisibility(
            visible = signatures.isEmpty(),
            modifier = Modifier.align(Alignment.Center),
        ) {
            SignatureListSingletons.noSignaturesText(this)
        }
    }
}

private fun LazyListScope.buildSignatureItems(
    signatures: List<Signature>,
    selection: SnapshotStateList<Signature>,
    onSignatureEvent: (SignatureEvent) -> Unit,
) {
    itemsIndexed(
        items = signatures,
    ) { index: Int, signature: Signature ->

        fun onSignatureClick() {
            // Trace: with nothing selected, tapping A reports SignatureClicked(A). Long-pressing A
            // selects it, tapping B then gives [A, B], and tapping A again gives [B].
            if (selection.contains(signature)) {
                selection.remove(signature)
            } else if (selection.isNotEmpty()) {
                selection.add(signature)
            } else {
                onSignatureEvent(SignatureEvent.SignatureClicked(signature))
            }

            // Sent after every tap, including a plain click where the selection did not change.
            onSignatureEvent(SignatureEvent.SelectionChanged(selection))
        }

        fun onSignatureLongClick() {
            // A long press only starts selection mode; once something is selected, long presses do
            // nothing.
            if (selection.isEmpty()) {
                selection.add(signature)

                onSignatureEvent(SignatureEvent.SelectionChanged(selection))
            }
        }

        SignatureListItem(
            signature = signature,
            onSignatureClick = { onSignatureClick() },
            onSignatureLongClick = { onSignatureLongClick() },
            isSelected = selection.contains(signature),
            modifier = Modifier
                .fillMaxWidth()
                .height(dimensionResource(id = R.dimen.pspdf__signature_list_item_height))
                .testTag("PSPDF_SIGNATURE_ITEM_$index"),
        )

        Divider()
    }
}
