/*
 * Draws one selectable font row: a radio button driven by the caller's selection state, followed
 * by a single-line sample text in the given style. The text size is kept in remembered state that
 * starts at minSize. After each layout, adjustFontSize compares the measured text width with the
 * screen width and changes that state. This triggers recomposition and another layout, so the size
 * settles over several passes. setFontSize and getFontSize are the only accessors of the state.
 */
package com.pspdfkit.internal.ui.dialog.signatures.composables

import android.annotation.SuppressLint
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.RadioButton
import androidx.compose.material.RadioButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pspdfkit.R

@SuppressLint("UsingMaterialAndMaterial3Libraries")
@Composable
fun FontItem(
    text: String,
    selected: Boolean,
    onFontSelected: () -> Unit,
    fontStyle: TextStyle,
    maxSize: TextUnit,
    minSize: TextUnit
) {
    val context: Context = LocalContext.current
    // remember has no keys here, so a later change of minSize does not reset the size already
    // reached.
    val fontSize: MutableState<TextUnit> = remember { mutableStateOf(minSize) }
    val modifier = Modifier
        .fillMaxWidth()
        .height(dimensionResource(R.dimen.pspdf__signatures_font_item_height))
    val identifier = R.dimen.pspdf__signatures_font_item_padding
    // Horizontal padding only: the same dimension on start and end, zero on top and bottom.
    val rowModifier = modifier.padding(dimensionResource(identifier), 0.dp, dimensionResource(identifier), 0.dp)
    val verticalAlignment = Alignment.CenterVertically
    Row(
        modifier = rowModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = verticalAlignment
    ) {
        val colors = RadioButtonDefaults.colors(
            selectedColor = colorResource(R.color.pspdf__color)
        )
        RadioButton(selected = selected, onClick = onFontSelected, colors = colors)
        val currentFontSize = getFontSize(fontSize)
        val copy = fontStyle.copy(fontSize = currentFontSize)
        val textModifier = Modifier.padding(start = dimensionResource(R.dimen.pspdf__signatures_font_item_text_padding))
        // Keyed on context and both bounds so the callback is rebuilt when they change. The
        // fontSize state object stays the same across recompositions.
        val onTextLayout: (TextLayoutResult) -> Unit = remember(context, minSize, maxSize) {
            { result ->
                adjustFontSize(context, minSize, maxSize, fontSize, result)
            }
        }
        Text(
            text = text,
            modifier = textModifier,
            maxLines = 1,
            onTextLayout = onTextLayout,
            style = copy
        )
    }
}

// Shrinks the font down to minSize while the text is wider than the screen,
// or grows it one step towards maxSize while it is narrower.
private fun adjustFontSize(
    context: Context,
    minSize: TextUnit,
    maxSize: TextUnit,
    fontSize: MutableState<TextUnit>,
    textLayoutResult: TextLayoutResult
) {
    val displayMetrics = context.getResources().getDisplayMetrics()
    // The width is checked against the whole screen width, not the row's width.
    if (textLayoutResult.size.width > displayMetrics.widthPixels) {
        // The measured width cannot change inside this call, so the loop lowers the size one sp
        // per pass until it reaches minSize. For example, 20sp with minSize 14sp goes 19, 18, and
        // so on down to 14, then returns.
        while (textLayoutResult.size.width > displayMetrics.widthPixels) {
            if (getFontSize(fontSize) <= minSize) {
                return
            }
            setFontSize(fontSize, getFontSize(fontSize).value - 1.0f)
        }
    } else if (textLayoutResult.size.width < displayMetrics.widthPixels && getFontSize(fontSize) < maxSize) {
        // Grows by only one sp per layout. For example, going from 14sp to maxSize 18sp takes four
        // layout passes, stopping early once the text is no longer narrower than the screen.
        setFontSize(fontSize, getFontSize(fontSize).value + 1.0f)
    }
}

/**
 * Always stores the size in sp, so the comparisons with minSize and maxSize expect those to be sp
 * as well.
 */
private fun setFontSize(state: MutableState<TextUnit>, value: Float) {
    state.value = value.sp
}

private fun getFontSize(state: MutableState<TextUnit>): TextUnit {
    return state.value
}
