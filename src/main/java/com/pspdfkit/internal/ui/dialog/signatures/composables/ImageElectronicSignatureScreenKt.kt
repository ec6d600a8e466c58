/*
 * Lays out the image electronic signature screen as a column: a hosted canvas view takes all
 * leftover height, an optional divider follows, and a bottom box holds the save-signature chip and
 * the accept button. The caller owns the canvas view instance. The private helper only gives it a
 * background and wires the canvas and image-picker listeners into it before Compose hosts it. The
 * boolean parameters alone decide what appears and where the chip and button sit.
 */
@file:SuppressLint("UsingMaterialAndMaterial3Libraries")

package com.pspdfkit.internal.ui.dialog.signatures.composables

import android.annotation.SuppressLint
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.pspdfkit.R
import com.pspdfkit.internal.document.image.ImageSource.OnImagePickedListener
import com.pspdfkit.internal.ui.dialog.signatures.ElectronicSignatureCanvasCallbacks.ElectronicSignatureCanvasListener
import com.pspdfkit.internal.ui.dialog.signatures.ImageElectronicSignatureCanvasView

@Composable
internal fun ImageElectronicSignatureScreen(
    imageElectronicSignatureCanvasView: ImageElectronicSignatureCanvasView,
    canvasListener: ElectronicSignatureCanvasListener,
    imagePickerListener: OnImagePickedListener,
    onAcceptSignatureClicked: () -> Unit,
    showAcceptFab: Boolean,
    showSaveChip: Boolean,
    saveChipSelected: Boolean,
    onSignatureSaveStateChange: (Boolean) -> Unit,
    showSaveOptions: Boolean,
    showCanvasControls: Boolean,
    modifier: Modifier = Modifier,
) = Column(
    modifier = modifier,
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
) {
    // The composition's context, not the one AndroidView passes to the factory, is what supplies
    // the background color resource.
    val context = LocalContext.current
    // AndroidView runs this factory only when it first creates the view, so the listeners are
    // attached once and new listeners passed on a later recomposition do not reach the canvas.
    // weight(1f) lets the canvas fill whatever height the divider and bottom box leave.
    AndroidView(
        { configureCanvasView(imageElectronicSignatureCanvasView, context, canvasListener, imagePickerListener, it) },
        modifier = Modifier
            .fillMaxSize()
            .weight(1f)
    )
    // The divider shows if either save options or canvas controls are shown. The same flag moves
    // the chip and button from the bottom corners to vertically centered spots.
    val showDivider = showSaveOptions || showCanvasControls
    if (showDivider) {
        Divider(
            color = Color(0xFFA9A9AB),
            thickness = dimensionResource(id = R.dimen.pspdf__signatures_divider_height)
        )
    }
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        SaveSignature(
            isVisible = showSaveChip,
            isSelected = saveChipSelected,
            onSignatureSaveStateChange = onSignatureSaveStateChange,
            modifier = Modifier
                .padding(dimensionResource(id = R.dimen.pspdf__electronic_signature_save_signature_chip_padding))
                .align(if (showDivider) Alignment.Center else Alignment.BottomStart)
        )
        // The accept button animates in and out with showAcceptFab at the right edge. It is
        // vertically centered when the divider shows and sits bottom-right when it doesn't.
        androidx.compose.animation.AnimatedVisibility(
            visible = showAcceptFab,
            modifier = Modifier
                .padding(dimensionResource(id = R.dimen.pspdf__signatures_fab_margin))
                .align(if (showDivider) Alignment.CenterEnd else Alignment.BottomEnd)
        ) {
            SignatureFab(
                icon = R.drawable.pspdf__ic_done,
                iconTint = colorResource(id = R.color.pspdf__color_black),
                backgroundColor = colorResource(id = R.color.pspdf__color_teal),
                elevation = dimensionResource(id = R.dimen.pspdf__signatures_fab_elevation),
                onClick = onAcceptSignatureClicked
            )
        }
    }
}

/**
 * Returns the very instance it was given after setting a white background and attaching both
 * listeners, so AndroidView hosts the caller's view rather than building a new one.
 */
private fun configureCanvasView(
    imageElectronicSignatureCanvasView: ImageElectronicSignatureCanvasView,
    context: Context,
    canvasListener: ElectronicSignatureCanvasListener,
    imagePickerListener: OnImagePickedListener,
    it: Context
): ImageElectronicSignatureCanvasView {
    imageElectronicSignatureCanvasView.setBackgroundColor(ContextCompat.getColor(context, R.color.pspdf__color_white))
    imageElectronicSignatureCanvasView.setListener(canvasListener)
    imageElectronicSignatureCanvasView.setOnImagePickedListener(imagePickerListener)
    return imageElectronicSignatureCanvasView
}
