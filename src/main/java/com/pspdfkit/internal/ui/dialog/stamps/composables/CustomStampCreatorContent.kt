/*
 * Builds the Compose screen for creating a custom stamp. It shows a live preview image, a
 * single-line title field, a scrolling list with a header row and an options row, and an accept
 * button that appears once a title exists. The class is itself a composable function of the
 * scaffold padding. It keeps no state of its own; every MutableState it reads or writes comes from
 * the caller and is shared with the child composables. Each keystroke goes through
 * handleTextChange into applyTextChange, which writes title and replaces selectedItem, and the
 * recomposition that follows redraws the preview from selectedItem.
 */
package com.pspdfkit.internal.ui.dialog.stamps.composables

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Density
import androidx.core.graphics.drawable.toBitmap
import com.pspdfkit.annotations.stamps.StampPickerItem
import modifiers.withTestTag
import unsigned.StringUtils

/**
 * item is the stamp being edited, or null. It is only read: it is passed to every rebuild and used
 * as the preview's content description.
 */
internal class CustomStampCreatorContent(
    private val dimens: StampDimens,
    private val context: Context,
    private val density: Density,
    private val colorState: MutableIntState,
    private val selectedItem: MutableState<StampPickerItem?>,
    private val title: MutableState<String>,
    private val previewText: MutableState<String>,
    private val item: StampPickerItem?,
    private val dateSwitchState: MutableState<Boolean>,
    private val colors: StampColors,
    private val timeSwitchState: MutableState<Boolean>,
    private val selectedIndex: MutableIntState,
    private val onAccept: (StampPickerItem) -> Unit
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(values: PaddingValues) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(values),
            contentAlignment = Alignment.TopStart
        ) {
            Column {
                // Nothing here is remembered, so the drawable and bitmap are recreated on every
                // recomposition, and any change to previewText or selectedItem redraws the
                // preview.
                val stampDrawable = StampPreviewFactory.create(context, previewText.value, selectedItem.value)
                val image = stampDrawable?.toBitmap()?.asImageBitmap()

                // The title field and divider are shown only when the factory produces a drawable;
                // the list below is shown either way.
                if (image != null) {
                    Image(
                        bitmap = image,
                        contentDescription = item?.title,
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .padding(dimens.padding)
                    )

                    // The keys are the state holders, not their values, so the same lambda
                    // survives recompositions while the holders stay the same. It reads the values
                    // only when called, so it always works on current state.
                    val onTextChange = remember(title, selectedItem, context, colorState, previewText, item) {
                        { newText: String ->
                            handleTextChange(context, item, title, colorState, previewText, selectedItem, newText)
                        }
                    }

                    // The field shows title.value, so the text appears only after the callback
                    // writes the truncated text back. Input beyond the limit is therefore never
                    // displayed.
                    BasicTextField(
                        value = title.value,
                        onValueChange = onTextChange,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = dimens.sidePadding, top = dimens.padding, end = dimens.sidePadding),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        singleLine = true,
                        textStyle = TextStyle(color = Color(colors.textColor)),
                    ) {
                        // This trailing lambda is the decoration box; what it draws comes entirely
                        // from CustomStampTextFieldContent, given the colors and the title holder.
                        CustomStampTextFieldContent(colors, title)
                    }

                    Divider(
                        modifier = Modifier.padding(start = dimens.sidePadding, top = dimens.padding, end = dimens.sidePadding)
                    )
                }

                // The list is built regardless of whether a preview exists, so the header and
                // options stay reachable either way.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The list scope is passed explicitly because addListItems lives in the
                    // companion object and has no receiver.
                    addListItems(
                        dimens, density, colorState, selectedItem, context, title, previewText,
                        item, selectedIndex, colors, dateSwitchState, timeSwitchState, this
                    )
                }
            }

            // Derived from title, so it updates on each recomposition. An empty title hides the
            // button, one typed character shows it, and a title of only spaces also counts as not
            // empty.
            val isFabVisible = title.value.isNotEmpty()

            AnimatedVisibility(
                visible = isFabVisible,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = dimens.fabPadding, bottom = dimens.fabPadding)
                    .withTestTag("fab_accept_custom_stamp")
            ) {
                // The button gets the selectedItem holder rather than its current value.
                CustomStampFab(colors, onAccept, selectedItem)
            }
        }
    }

    private companion object {
        /**
         * Adds exactly two list items in a fixed order: the header row first, then the options
         * row.
         */
        private fun addListItems(
            dimens: StampDimens, density: Density,
            colorState: MutableIntState,
            selectedItem: MutableState<StampPickerItem?>,
            context: Context,
            title: MutableState<String>,
            previewText: MutableState<String>,
            item: StampPickerItem?,
            selectedIndex: MutableIntState,
            colors: StampColors,
            dateSwitchState: MutableState<Boolean>,
            timeSwitchState: MutableState<Boolean>,
            scope: LazyListScope
        ) {
            scope.item {
                CustomStampHeaderContent(
                    dimens, density, colorState, selectedItem, context,
                    title, previewText, item, selectedIndex
                )
            }

            scope.item {
                // Built like this class: constructed with the shared state, then invoked with the
                // item scope as its argument.
                CustomStampCreatorItemContent(
                    colors, dateSwitchState, previewText, context,
                    timeSwitchState, selectedItem, colorState, title, item
                ).invoke(this)
            }
        }

        // Limits the entered text to 40 characters and rebuilds the selected stamp from it.
        private fun applyTextChange(
            context: Context,
            item: StampPickerItem?,
            title: MutableState<String>,
            colorState: MutableIntState,
            previewText: MutableState<String>,
            selectedItem: MutableState<StampPickerItem?>,
            newText: String
        ) {
            val sanitizedText = StringUtils.truncate(newText, 40)
            // title is written before the rebuild, so createItem below reads the truncated text
            // back from title.value rather than the raw input.
            title.value = sanitizedText

            // The new stamp combines the current color, the new title and the current preview
            // text; assigning it to selectedItem triggers the preview redraw.
            selectedItem.value = StampPreviewFactory.createItem(
                context,
                colorState.intValue,
                title.value,
                previewText.value,
                item
            )
        }

        /**
         * The only member of the private companion that the class body calls; it forwards every
         * argument unchanged to applyTextChange.
         */
        fun handleTextChange(
            context: Context,
            item: StampPickerItem?,
            title: MutableState<String>,
            colorState: MutableIntState,
            previewText: MutableState<String>,
            selectedItem: MutableState<StampPickerItem?>,
            newText: String
        ) {
            applyTextChange(context, item, title, colorState, previewText, selectedItem, newText)
        }
    }
}
