/*
 * Renders a dialog title row made of a tinted, clickable drawable icon and a title text that fills
 * the remaining width. The icon is built once as a composable lambda and invoked in one of two
 * slots. showIcon only picks its side, leading when true and trailing when false, so the icon is
 * drawn in both cases.
 */
package com.pspdfkit.internal.ui.dialog.signatures.composables

import android.annotation.SuppressLint
import androidx.annotation.DrawableRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle

@SuppressLint("UsingMaterialAndMaterial3Libraries")
@Composable
fun DialogTitleBar(
    title: String,
    titleStyle: TextStyle,
    modifier: Modifier,
    @DrawableRes iconRes: Int,
    iconTint: Color,
    showIcon: Boolean,
    onClick: () -> Unit,
    iconModifier: Modifier,
    titleModifier: Modifier
) {
    // Clipping to a circle before clickable keeps the click ripple inside the circle. The test tag
    // lets UI tests find this back/close control.
    val icon: @Composable () -> Unit = {
        val painter = painterResource(iconRes)
        val modifier = iconModifier.clip(CircleShape)
        Icon(
            painter,
            contentDescription = "",
            modifier = modifier
                .clickable(onClick = onClick, enabled = true, onClickLabel = null, role = null)
                .testTag("PSPDF_DIALOG_TITLE_BACK_CLOSE"),
            tint = iconTint
        )
    }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (showIcon) {
            icon.invoke()
        }
        // weight(1f) gives the title all the width the icon leaves, which pushes a trailing icon
        // to the row's end.
        Text(
            text = title,
            modifier = titleModifier.weight(1.0f),
            style = titleStyle
        )
        if (!showIcon) {
            icon.invoke()
        }
    }
}
