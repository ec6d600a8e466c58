/*
 * Composables for a document info screen: a floating action button, editable info rows, a page
 * binding row with two selectable edge icons, and an underlined single-line text field. Colors
 * come from UiTheme's documentInfoColorScheme, and sizes come from the `d` argument (j() for
 * titles, i() for spacing, k() for values). User edits flow from BottomOutlineTextField through
 * onValueChange into infoItem.a(String). Every editable control is enabled only while state.d()
 * returns true.
 */
package documentinfo.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pspdfkit.R
import com.pspdfkit.compose.theme.UiTheme
import com.pspdfkit.document.PageBinding
import com.pspdfkit.internal.documentinfo.c
import com.pspdfkit.internal.documentinfo.d
import com.pspdfkit.internal.ui.documentinfo.b
import com.pspdfkit.internal.utilities.B

import common.ui.withTag

@Composable
internal fun DocumentInfoFab(
    modifier: Modifier = Modifier,
    state: c,
    onClick: () -> Unit
) {
    // When state.c() returns null, nothing is drawn. Otherwise themeConfiguration supplies both
    // icon resource ids.
    val themeConfiguration = state.c() ?: return
    val colors = UiTheme.colors.documentInfoColorScheme

    // The button exists only while state.e() returns false.
    if (!state.e()) {
        // The icon resource depends on state.d(): j() when it returns true, k() otherwise. Either
        // icon is tinted with fabIconColor.
        FloatingActionButton(
            onClick = { onClick() },
            modifier = modifier
                .padding(all = 12.dp)
                .withTag("DocumentInfoFab"),
            backgroundColor = colors.fabBackgroundColor,
            content = {
                Image(
                    painter = painterResource(id = if (state.d()) themeConfiguration.j() else themeConfiguration.k()),
                    contentDescription = null,
                    colorFilter = ColorFilter.tint(colors.fabIconColor)
                )
            }
        )
    }
}

@Composable
internal fun DocumentInfoItemComposable(
    infoItem: b,
    state: c,
    div: d
) {
    val colors = UiTheme.colors.documentInfoColorScheme
    val context = LocalContext.current
    Text(
        text = infoItem.a(),
        color = colors.itemTitleTextColor,
        fontSize = div.j()
    )

    // The full-width spacer's height comes from div.i() and separates the title from the value
    // field.
    Spacer(
        modifier = Modifier
            .fillMaxWidth()
            .height(div.i())
    )
    // The field is editable only when both state.d() and infoItem.c() return true. The shown text
    // comes from infoItem.a(context), and because BottomOutlineTextField keys its state on value,
    // the field resets whenever that string changes.
    BottomOutlineTextField(
        placeholder = B.a(
            context,
            R.string.pspdf__document_info_not_set
        ),
        value = infoItem.a(context),
        enabled = state.d() && infoItem.c(),
        textSize = div.k(),
        onValueChange = { infoItem.a(it) }
    )
}

@Composable
internal fun DocumentIntoPageBindingItemComposable(
    infoItem: com.pspdfkit.internal.ui.documentinfo.c,
    state: c,
    div: d
) {
    val context = LocalContext.current
    val colors = UiTheme.colors.documentInfoColorScheme
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // selectedBinding starts from infoItem.e() and is recreated whenever infoItem.a(context)
        // changes. value is re-read from infoItem.a(context) whenever infoItem.e() changes.
        var selectedBinding: PageBinding by remember(infoItem.a(context)) { mutableStateOf(infoItem.e()) }
        var value: String by remember(infoItem.e()) {
            mutableStateOf(infoItem.a(context))
        }
        Column(
            modifier = Modifier.wrapContentWidth(Alignment.Start),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = infoItem.a(),
                color = colors.itemTitleTextColor,
                fontSize = div.j()
            )
            Spacer(
                modifier = Modifier.height(div.i())
            )

            BottomOutlineTextField(
                placeholder = B.a(
                    context,
                    R.string.pspdf__document_info_not_set
                ),
                value = value,
                enabled = state.d() && infoItem.c(),
                textSize = div.k(),
                onValueChange = { infoItem.a(it) }
            )
        }

        // The weighted spacer takes the leftover row width, pushing both binding icons to the end
        // while the text column keeps its wrapped width.
        Spacer(Modifier.weight(1f, fill = true))

        // The local selectedBinding is set first so the highlight moves on the next recomposition.
        // The binding is then passed to infoItem.a(PageBinding), and the string of infoItem.e() to
        // infoItem.a(String).
        PageBindingIcon(
            pageBinding = PageBinding.LEFT_EDGE,
            currentPageBinding = selectedBinding,
            enabled = state.d(),
            onClick = {
                selectedBinding = PageBinding.LEFT_EDGE

                infoItem.a(selectedBinding)
                infoItem.a(infoItem.e().toString())
            }
        )

        PageBindingIcon(
            pageBinding = PageBinding.RIGHT_EDGE,
            currentPageBinding = selectedBinding,
            enabled = state.d(),
            onClick = {
                selectedBinding = PageBinding.RIGHT_EDGE

                infoItem.a(selectedBinding)
                infoItem.a(infoItem.e().toString())
            }
        )
    }
}

@Composable
internal fun PageBindingIcon(
    pageBinding: PageBinding,
    currentPageBinding: PageBinding,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // Disabled icons are not drawn at all, so when state.d() is false the row shows only the text
    // column.
    if (!enabled) return

    val colors = UiTheme.colors.documentInfoColorScheme
    val groupTitleTextColor = colors.groupTitleTextColor
    val context = LocalContext.current

    // Example: with pageBinding LEFT_EDGE and currentPageBinding RIGHT_EDGE, isSelected is false,
    // so the icon uses itemValueTextColor and the label uses itemValueHintTextColor.
    val isSelected = pageBinding == currentPageBinding

    val iconColor = if (isSelected) groupTitleTextColor else colors.itemValueTextColor
    val labelColor = if (isSelected) groupTitleTextColor else colors.itemValueHintTextColor

    // Any binding other than LEFT_EDGE gets the right-edge drawable and label.
    val icon =
        if (pageBinding == PageBinding.LEFT_EDGE) R.drawable.pspdf__document_binding_left else R.drawable.pspdf__document_binding_right
    val title =
        if (pageBinding == PageBinding.LEFT_EDGE) R.string.pspdf__page_binding_left else R.string.pspdf__page_binding_right
    // clickable comes before padding, so the padded area also takes touches.
    Column(
        modifier = Modifier.clickable(
            onClick = { onClick() }
        ).padding(vertical = 4.dp, horizontal = 16.dp)
            .background(
                shape = CircleShape,
                color = Color.Transparent
            ),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Image(
            painter = painterResource(id = icon),
            contentDescription = null,
            colorFilter = ColorFilter.tint(iconColor)
        )
        Text(
            text = B.a(context, title),
            color = labelColor,
            fontSize = 12.sp
        )
    }
}

@Composable
internal fun BottomOutlineTextField(
    placeholder: String,
    value: String,
    enabled: Boolean,
    textSize: TextUnit,
    onValueChange: (String) -> Unit
) {
    // Local edits live in textState until the caller passes a different value, which recreates the
    // state from that value.
    var textState: String by remember(value) {
        mutableStateOf(value)
    }
    // labelState is the string the underline is measured against. Example: with textState empty
    // and placeholder "Not set", the underline matches "Not set". After typing "Ab", labelState is
    // recomputed to "Ab" and the underline shrinks to that width.
    var labelState: String by remember(textState) {
        mutableStateOf(textState.ifEmpty { placeholder })
    }
    val colors = UiTheme.colors.documentInfoColorScheme
    val textStyle = TextStyle(fontSize = textSize, color = colors.itemValueTextColor)

    // onValueChange updates textState before forwarding, so the keystroke shows even if the caller
    // never feeds a new value back.
    BasicTextField(
        value = textState,
        onValueChange = {
            textState = it
            onValueChange.invoke(it)
        },
        enabled = enabled,
        textStyle = textStyle,
        singleLine = true,
        decorationBox = { innerTF ->
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                Box(contentAlignment = Alignment.TopStart) {
                    // The placeholder is drawn in the same Box as the inner field, only while the
                    // text is empty, so the two overlap at the top start.
                    if (textState.isEmpty()) {
                        Text(
                            text = placeholder,
                            color = colors.itemValueHintTextColor,
                            fontSize = textSize
                        )
                    }
                    innerTF()
                }
                // Underline as wide as the shown text, or the placeholder when empty
                Box(
                    modifier = Modifier
                        .width(width = measureTextWidth(labelState, textStyle))
                        .height(0.8.dp)
                        .background(colors.itemValueHintTextColor)
                )
            }
        }
    )
}

@Composable
internal fun measureTextWidth(text: String, style: TextStyle): Dp {
    // rememberTextMeasurer keeps one measurer across recompositions, but measure runs on every
    // composition. The measured width is in pixels and is converted with the current density.
    // Example: 210 px at density 2.625 gives 80.dp.
    val textLayoutResult = rememberTextMeasurer().measure(text, style)
    return with(LocalDensity.current) {
        textLayoutResult.size.width.toDp()
    }
}
