/*
 * Builds the drawing step of the electronic signature dialog: a canvas view passed in by the
 * caller, a color picker, an optional save chip, and an accept button that animates in and out.
 * The isStacked or isTall flag chooses the layout. One layout is a column with the canvas above a
 * divider and a horizontal picker. The other overlays a row over the canvas's bottom-left corner,
 * holding a vertical picker and the chip. The chosen ink color lives in one saveable int state:
 * picker callbacks go through onColorChanged, and each AndroidView factory reads that state when
 * it creates its view. Visibility, enabled state and click handling come from the parameters.
 */
package com.pspdfkit.internal.ui.dialog.signatures.composables

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.pspdfkit.R
import com.pspdfkit.internal.ui.dialog.signatures.ElectronicSignatureCanvasCallbacks.ElectronicSignatureCanvasListener
import com.pspdfkit.internal.ui.dialog.signatures.ElectronicSignatureCanvasView
import com.pspdfkit.internal.ui.dialog.signatures.ElectronicSignatureControllerView
import com.pspdfkit.ui.signatures.ElectronicSignatureOptions

/**
 * The canvas is passed in, not created here, so whichever branch runs attaches the same view
 * instance. The selected color is the only state this composable owns.
 */
@Composable
internal fun DrawElectronicSignatureScreen(
    canvas: ElectronicSignatureCanvasView,
    isSaveEnabled: Boolean,
    isSaveVisible: Boolean,
    isAcceptVisible: Boolean,
    isStacked: Boolean,
    isTall: Boolean,
    canvasListener: ElectronicSignatureCanvasListener,
    options: ElectronicSignatureOptions,
    onSignatureSaveStateChange: (Boolean) -> Unit,
    onAcceptSignatureClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The color starts at the first entry of the color options. rememberSaveable keeps the user's
    // choice across configuration changes, so recreated views get it through their factories
    // instead of going back to option1.
    val selectedColor = rememberSaveable { mutableIntStateOf(options.signatureColorOptions.option1(context)) }

    // This keeps the state and the canvas in step. Changing the state alone would not recolor the
    // canvas, because the AndroidViews have no update block and their factories run only when a
    // view is created.
    fun onColorChanged(color: Int) {
        selectedColor.intValue = color
        canvas.inkColor = color
    }
    Box(
        modifier = modifier
            .background(
                colorResource(
                    id = R.color.pspdf__electronic_signature_bg_color,
                ),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        if (isStacked || isTall) {
            // Canvas on top, divider, then the color picker and save chip below it.
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The weight of 1f lets the canvas take all the height left after the divider and
                // the picker box.
                AndroidView(
                    factory = { ctx ->
                        canvas.apply {
                            // The listener and ink color are set only in the factory, so they take
                            // effect when the view is created. A later change to canvasListener is
                            // not passed on to an existing canvas.
                            listener = canvasListener
                            inkColor = selectedColor.intValue
                            setBackgroundColor(
                                ContextCompat.getColor(
                                    ctx,
                                    R.color.pspdf__color_white,
                                ),
                            )
                        }
                    },
                    modifier = Modifier
                        .fillMaxSize()
                        .weight(1f),
                )
                Divider(
                    color = Color(0xFFA9A9AB),
                    thickness = dimensionResource(id = R.dimen.pspdf__signatures_divider_height),
                )
                // The picker, anchored bottom-start, and the save chip, centered at the bottom,
                // share one full-width box. They can overlap instead of sitting side by side.
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    AndroidView(
                        factory = { ctx ->
                            ElectronicSignatureControllerView(ctx).apply {
                                setListener { newColor ->
                                    onColorChanged(newColor)
                                }
                                setColorOptions(options.signatureColorOptions)
                                setOrientation(ElectronicSignatureControllerView.Orientation.HORIZONTAL)
                                // This restores the saved selection on the picker, so after
                                // recreation the highlighted swatch matches the canvas ink.
                                setCurrentlySelectedColor(selectedColor.intValue)
                            }
                        },
                        modifier = Modifier.align(Alignment.BottomStart),
                    )
                    SaveSignature(
                        isSaveVisible = isSaveVisible,
                        isSaveEnabled = isSaveEnabled,
                        onSignatureSaveStateChange = onSignatureSaveStateChange,
                        modifier = Modifier
                            .padding(
                                bottom = dimensionResource(
                                    id = R.dimen.pspdf__signatures_save_chip_bottom_margin,
                                ),
                            )
                            .align(Alignment.BottomCenter),
                    )
                }
            }
        } else {
            // The canvas fills the whole box, and the row below is drawn on top of it because
            // later Box children stack above earlier ones. The white background here uses the
            // outer LocalContext instead of the factory's own context.
            AndroidView(
                factory = {
                    canvas.apply {
                        listener = canvasListener
                        inkColor = selectedColor.intValue
                        setBackgroundColor(
                            ContextCompat.getColor(context, R.color.pspdf__color_white),
                        )
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
            // This row sits at the bottom-left over the canvas: first the vertical picker, then
            // the save chip, pushed away from the picker by start padding.
            Row(modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
                AndroidView(
                    factory = { ctx ->
                        ElectronicSignatureControllerView(ctx).apply {
                            setListener { newColor ->
                                onColorChanged(newColor)
                            }
                            setColorOptions(options.signatureColorOptions)
                            setOrientation(ElectronicSignatureControllerView.Orientation.VERTICAL)
                            setCurrentlySelectedColor(selectedColor.intValue)
                        }
                    },
                )
                SaveSignature(
                    isSaveVisible = isSaveVisible,
                    isSaveEnabled = isSaveEnabled,
                    onSignatureSaveStateChange = onSignatureSaveStateChange,
                    Modifier.padding(
                        start = dimensionResource(
                            id = R.dimen.pspdf__electronic_signature_save_signature_chip_padding,
                        ),
                        bottom = dimensionResource(id = R.dimen.pspdf__signatures_save_chip_bottom_margin),
                    ),
                )
            }
        }

        // This is the last child of the Box, so it draws above the canvas and the controls in both
        // layouts. It animates in or out whenever isAcceptVisible changes.
        AnimatedVisibility(
            visible = isAcceptVisible,
            modifier = Modifier.align(Alignment.BottomEnd),
        ) {
            val margin = dimensionResource(id = R.dimen.pspdf__signatures_fab_margin)
            SignatureFab(
                Modifier.padding(end = margin, bottom = margin),
                iconId = R.drawable.pspdf__ic_done,
                tintColor = colorResource(R.color.pspdf__color_black),
                backgroundColor = colorResource(R.color.pspdf__color_teal),
                elevation = dimensionResource(R.dimen.pspdf__signatures_fab_elevation),
                onClick = onAcceptSignatureClick,
            )
        }
    }
}
