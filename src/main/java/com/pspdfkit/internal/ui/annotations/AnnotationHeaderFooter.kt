/*
 * Composable header and footer for an annotation list. The header places a title at the top start,
 * with padding and text size taken from AnnotationBarValues. The footer shows a pluralized
 * annotation count in a given ARGB color and fades in or out as `visible` changes.
 */
@file:SuppressLint("UsingMaterialAndMaterial3Libraries")

package com.pspdfkit.internal.ui.annotations

import android.annotation.SuppressLint
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import com.pspdfkit.R
import com.pspdfkit.internal.annotations.AnnotationBarValues
import com.pspdfkit.internal.utilities.ResourceStringUtils

@Composable
internal fun AnnotationListHeader(title: String, values: AnnotationBarValues) {
    // Fills the width so the title stays at the start edge regardless of its own length.
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = title,
            modifier = Modifier.padding(values.padding),
            style = TextStyle(fontSize = values.textSize),
        )
    }
}

@Composable
internal fun AnnotationListFooter(
    visible: Boolean,
    annotationCount: Int,
    color: Int,
    textPadding: Dp,
    modifier: Modifier,
) {
    // The count is passed twice: once to pick the plural form and once as the format argument
    // written into the text.
    val footerText =
        ResourceStringUtils.getQuantityString(
            LocalContext.current,
            R.plurals.pspdf__annotations_number,
            null,
            annotationCount,
            annotationCount,
        )
    // The caller's modifier sizes the outer box; the inner box fills it and centers the text
    // within the padding.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Box(
            modifier = Modifier.fillMaxSize().padding(textPadding),
            contentAlignment = Alignment.Center,
        ) {
            // Animates the text in or out as visible changes rather than switching it abruptly.
            AnimatedVisibility(visible = visible) {
                Text(
                    text = footerText,
                    style = TextStyle(color = Color(color)),
                )
            }
        }
    }
}
