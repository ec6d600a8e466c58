/*
 * Shows a scrollable list of fonts in which each row previews the signer's name, or a default
 * signature label when the name is blank, in that font. Selection is held locally and starts at
 * the first font. Tapping a row updates that selection and passes the font to the caller. The
 * selected row is drawn in the accent colour, and the other rows in a faded blend of accent and
 * background.
 */
@file:SuppressLint("UsingMaterialAndMaterial3Libraries")

package com.pspdfkit.internal.ui.dialog.signatures.composables

import android.annotation.SuppressLint
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.pspdfkit.R
import com.pspdfkit.ui.fonts.Font

@Composable
@Suppress("LongParameterList", "MagicNumber", "LongMethod")
fun FontList(
    fonts: List<Font>,
    onFontSelected: (font: Font) -> Unit,
    modifier: Modifier = Modifier,
    accentColor: Int,
    name: String?,
) {
    val listState = rememberLazyListState()
    val context = LocalContext.current
    val backgroundColor =
        ContextCompat.getColor(context, R.color.pspdf__electronic_signature_font_select_bg_color)
    // The fonts list must not be empty, because first() throws NoSuchElementException on an empty
    // list. The remember has no key, so passing a new fonts list does not reset the selection.
    var selectedFont by remember { mutableStateOf(fonts.first()) }
    // This is recomputed only when name changes. A null, empty or whitespace-only name falls back
    // to the localized signature string.
    val resolvedName =
        remember(name) {
            if (name.isNullOrBlank()) {
                context.getString(R.string.pspdf__signature)
            } else {
                name
            }
        }
    LazyColumn(
        modifier =
            modifier
                .background(
                    color = colorResource(id = R.color.pspdf__electronic_signature_font_select_bg_color),
                )
                .padding(
                    bottom = dimensionResource(id = R.dimen.pspdf__signatures_font_list_bottom_padding),
                ),
        state = listState,
    ) {
        items(fonts) { font ->
            val isSelected = selectedFont == font
            // The local selection is updated before the caller's callback runs. A font without a
            // default typeface gets a null fontFamily, so the row uses the default font.
            FontItem(
                text = resolvedName,
                selected = isSelected,
                onFontSelected = {
                    selectedFont = font
                    onFontSelected(font)
                },
                fontStyle =
                    TextStyle(
                        color =
                            Color(
                                if (isSelected) {
                                    accentColor
                                } else {
                                    // Each channel becomes 0.7 × background + 0.3 × accent. For
                                    // example, a background red of 255 and an accent red of 0 give
                                    // about 179.
                                    ColorUtils.blendARGB(backgroundColor, accentColor, 0.3f)
                                },
                            ),
                        fontFamily = font.defaultTypeface?.let { FontFamily(it) },
                    ),
                maxSize = 30.sp,
                minSize = 12.sp,
            )
            // A divider follows every row, including the last one.
            Divider()
        }
    }
}
