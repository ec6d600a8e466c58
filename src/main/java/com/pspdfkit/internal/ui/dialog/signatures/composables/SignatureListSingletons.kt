/*
 * Holds a shared composable placeholder for an empty signature list: centered 21sp text in the
 * current content color at medium alpha.
 */
package com.pspdfkit.internal.ui.dialog.signatures.composables

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.pspdfkit.R

internal object SignatureListSingletons {
    @JvmStatic
    var noSignaturesText: @Composable AnimatedVisibilityScope.() -> Unit = {
        Text(
            text = stringResource(R.string.pspdf__no_signatures),
            color = LocalContentColor.current.copy(alpha = ContentAlpha.medium),
            fontSize = 21.sp,
            textAlign = TextAlign.Center
        )
    }
}
