/*
 * Draws one signature row: a clickable Row that hosts the view-based SignatureView through
 * AndroidView, forwards taps and long presses to the caller's callbacks, and tints its background
 * when the item is selected. The highlight colour comes from a theme attribute, and a colour
 * resource is also passed to the resolver.
 */
package com.pspdfkit.internal.ui.dialog.signatures.composables

import android.content.Context
import androidx.annotation.ColorInt
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.pspdfkit.R
import com.pspdfkit.internal.ui.dialog.signatures.SignatureView
import com.pspdfkit.internal.utilities.ColorAttributes
import com.pspdfkit.signatures.Signature

@Composable
internal fun SignatureListItem(
    signature: Signature,
    onSignatureClick: () -> Unit,
    onSignatureLongClick: () -> Unit,
    isSelected: Boolean,
    modifier: Modifier,
) {
    val context = LocalContext.current
    // Resolved from the theme on every composition of the row, then converted from a packed
    // ColorInt to a Compose Color.
    val selectedItemBackground = Color(getSelectedItemBackground(context))
    Row(
        modifier = modifier
            .combinedClickable(
                onClick = onSignatureClick,
                onLongClick = onSignatureLongClick,
            )
            .background(
                if (isSelected) {
                    selectedItemBackground
                } else {
                    // Unselected rows draw no background of their own, so whatever lies behind the
                    // list shows through.
                    Color.Transparent
                },
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // AndroidView runs its factory once per view, so the signature is bound at creation; the
        // update block rebinds it on recomposition.
        AndroidView(
            factory = { viewContext -> createSignatureView(signature, viewContext) },
            update = { view -> view.setSignature(signature) },
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
        )
    }
}

/**
 * Every row's view gets the same fixed id.
 */
private fun createSignatureView(signature: Signature, context: Context) = SignatureView(context).apply {
    id = R.id.pspdf__signature_view
    setSignature(signature)
}

/**
 * Passes the selected-item background attribute and pspdf__color_translucent as the resolver's
 * colour arguments.
 */
@ColorInt
private fun getSelectedItemBackground(context: Context) =
    ColorAttributes.resolveColor(context, R.attr.pspdf__signatureListSelectedItemBackground, R.color.pspdf__color_translucent)
