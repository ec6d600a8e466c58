/*
 * Draws the bottom bar of an annotation list as one horizontal row with a clear-all text button
 * and an edit icon button. Colors and the icon come from AnnotationListBottomBarStyling, and
 * height and shadow come from AnnotationBarValues. The caller supplies both click callbacks and
 * one enabled flag that both buttons share.
 */
package com.pspdfkit.internal.ui.annotations

import android.annotation.SuppressLint
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import com.pspdfkit.R
import com.pspdfkit.internal.annotations.AnnotationBarValues
import java.util.Locale

/**
 * Keeps no state of its own, so whether the buttons are enabled and what clicks do depend only on
 * the parameters the caller passes.
 */
@Composable
@SuppressLint("UsingMaterialAndMaterial3Libraries")
internal fun AnnotationListBottomBar(
    styling: AnnotationListBottomBarStyling,
    enabled: Boolean,
    onEditAnnotations: () -> Unit,
    onClearAnnotations: () -> Unit,
    values: AnnotationBarValues,
    modifier: Modifier
) {
    // The caller's modifier is extended rather than replaced, so its settings stay in effect;
    // SpaceBetween puts the clear button at the start edge and the edit button at the end edge.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
        modifier = modifier
            .height(values.height)
            .shadow(elevation = values.elevation)
            .background(color = Color(styling.backgroundColor))
    ) {
        // The label is uppercased with Locale.ROOT so the result does not depend on the device
        // locale; when disabled, the text color drops to 0.5f alpha.
        TextButton(
            onClick = onClearAnnotations,
            modifier = Modifier.testTag("Clear All Annotations Button"),
            enabled = enabled,
            content = {
                Text(
                    text = stringResource(id = R.string.pspdf__clear_annotations).uppercase(Locale.ROOT),
                    style = TextStyle(color = Color(styling.iconColor).copy(alpha = if (enabled) 1f else 0.5f))
                )
            }
        )

        // Uses the same enabled flag and half-alpha tint rule as the clear button, so both
        // controls look and act enabled or disabled together.
        IconButton(
            onClick = onEditAnnotations,
            modifier = Modifier.testTag("Edit Annotation Button"),
            enabled = enabled,
            content = {
                Icon(
                    painter = painterResource(id = styling.editingIcon),
                    contentDescription = stringResource(id = R.string.pspdf__edit),
                    tint = Color(styling.iconColor).copy(alpha = if (enabled) 1f else 0.5f)
                )
            }
        )
    }
}
