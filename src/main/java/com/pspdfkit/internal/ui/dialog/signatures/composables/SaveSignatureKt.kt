/*
 * Shows an animated save-signature chip, a classic view hosted in Compose, whose click toggles its
 * own selected state and reports the new value to the caller. After creation the chip keeps its
 * own selection, and the isSelected argument only seeds it when the view is built.
 */
package com.pspdfkit.internal.ui.dialog.signatures.composables

import android.content.Context
import android.view.View
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.pspdfkit.R
import com.pspdfkit.internal.ui.dialog.signatures.SaveSignatureChip

@Composable
internal fun SaveSignature(
    isVisible: Boolean,
    isSelected: Boolean,
    onSignatureSaveStateChange: (Boolean) -> Unit,
    modifier: Modifier
) {
    AnimatedVisibility(visible = isVisible, modifier = modifier) {
        Box(contentAlignment = Alignment.TopStart) {
            // With no update block, a later change to isSelected is not pushed to an existing
            // chip. The factory runs again only when the content re-enters after being hidden.
            AndroidView(factory = { context: Context ->
                createSaveSignatureChip(isSelected, onSignatureSaveStateChange, context)
            })
        }
    }
}

private fun createSaveSignatureChip(
    isSelected: Boolean,
    onSignatureSaveStateChange: (Boolean) -> Unit,
    context: Context
): SaveSignatureChip {
    return SaveSignatureChip(context).apply {
        setText(context.getString(R.string.pspdf__electronic_signature_save_signature))
        this.isSelected = isSelected
        setOnClickListener {
            onSaveChipClicked(
                this,
                onSignatureSaveStateChange,
                it
            )
        }
    }
}

private fun onSaveChipClicked(
    chip: SaveSignatureChip,
    onSignatureSaveStateChange: (Boolean) -> Unit,
    view: View?
) {
    // Flip first, then report. An unselected chip becomes selected and the callback receives true.
    chip.isSelected = !chip.isSelected
    onSignatureSaveStateChange.invoke(chip.isSelected)
}
