/*
 * Builds a single-line search field on a material TextField, supplying a search icon, a localized
 * hint and an optional clear button when the caller passes none. searchBar works out the keyboard
 * action, modifier chain, shape and colours, then hands everything to the private textField, which
 * only maps each argument onto TextField. The caller owns the text: value is shown as given and
 * edits leave through onValueChange, so the field changes only when the caller passes a new value
 * back. Auto-focus goes through a remembered FocusRequester that is also attached to the field's
 * modifier.
 */
package app.ui.components

import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldColors
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import app.theme.AppTheme
import com.velmeria.vault.station_manager.R
import app.ui.support.withTestTag

@Composable
fun searchBar(
    value: String,
    modifier: Modifier = Modifier,
    showClearIcon: Boolean = true,
    autoFocus: Boolean = true,
    focusable: Boolean = true,
    backgroundColor: Color = AppTheme.colors.surface,
    textStyle: TextStyle = AppTheme.typography.body1,
    leadingIcon: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    onClear: () -> Unit = NoOpAction,
    onValueChange: (String) -> Unit = NonNullStringConsumer,
    onSearch: (KeyboardActionScope.() -> Unit)? = null
) {
    // Read during composition so the default hint can be resolved through getString below.
    val context = LocalContext.current
    // Remembered across recompositions
    val focusRequester = remember { FocusRequester() }
    // Focus is requested once when autoFocus becomes true, not again on each recomposition.
    if (autoFocus) {
        LaunchedEffect(focusRequester) {
            // This request depends on the same requester being attached to the field through
            // searchBarModifier; without that link the request has no target.
            focusRequester.requestFocus()
        }
    }

    // The Search key is offered only when a handler exists: a null onSearch gives
    // ImeAction.Unspecified, and KeyboardActions then receives a null onSearch as well.
    val imeAction = when (onSearch) {
        null -> ImeAction.Unspecified
        else -> ImeAction.Search
    }
    val keyboardOption = KeyboardOptions(imeAction = imeAction)
    val keyboardAction = KeyboardActions(
        onSearch = onSearch
    )
    // The caller's modifier is applied first. defaultMinSize keeps the field at least 57dp tall,
    // while wrapContentHeight lets larger text grow it.
    val searchBarModifier = modifier
        .defaultMinSize(minHeight = 57.dp)
        .wrapContentHeight()
        .fillMaxWidth()
        .focusRequester(focusRequester)

    val shape = RoundedCornerShape(8.dp)
    // Transparent indicator colours hide the material underline, so only the rounded, tinted
    // background marks the field.
    val searchBarTextFieldColors = TextFieldDefaults.textFieldColors(
        textColor = AppTheme.colors.textPrimary,
        backgroundColor = backgroundColor,
        focusedIndicatorColor = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent
    )

    // focusable is passed as enabled, so false disables the whole field, including input and the
    // trailing clear button, not just focus.
    textField(
        value = value,
        onValueChange = onValueChange,
        modifier = searchBarModifier,
        enable = focusable,
        textStyle = textStyle,
        placeholder = {
            when (placeholder) {
                // With no placeholder given, the localized search hint is shown instead.
                null ->
                    Text(context.getString(R.string.search_hint))

                else ->
                    placeholder()
            }
        },
        leadingIcon = {
            when (leadingIcon) {
                // A null contentDescription marks the default search icon as decorative for
                // accessibility services.
                null -> Icon(
                    Icons.Default.Search,
                    contentDescription = null
                )

                else -> leadingIcon()
            }
        },
        trailingIcon = {
            if (showClearIcon) {
                // Tapping only calls onClear and does not empty the text itself; the caller must
                // reset value. The "ClearIcon" tag lets tests find the button.
                IconButton(
                    onClick = onClear,
                    modifier = Modifier.withTestTag("ClearIcon"),
                    content = SearchBarLambdas.clearIconLambda
                )
            }
        },
        keyboardOption = keyboardOption,
        keyboardAction = keyboardAction,
        singleLine = true,
        border = shape,
        colors = searchBarTextFieldColors
    )
}

/**
 * A material TextField with the search bar's options under their own names; border is the shape of
 * the field's background.
 */
@Composable
private fun textField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier,
    enable: Boolean,
    textStyle: TextStyle,
    placeholder: @Composable () -> Unit,
    leadingIcon: @Composable () -> Unit,
    trailingIcon: @Composable () -> Unit,
    keyboardOption: KeyboardOptions,
    keyboardAction: KeyboardActions,
    singleLine: Boolean,
    border: Shape,
    colors: TextFieldColors,
) {
    // A plain pass-through in which border becomes TextField's shape and enable becomes enabled.
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enable,
        textStyle = textStyle,
        placeholder = placeholder,
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        keyboardOptions = keyboardOption,
        keyboardActions = keyboardAction,
        singleLine = singleLine,
        shape = border,
        colors = colors,
    )
}
