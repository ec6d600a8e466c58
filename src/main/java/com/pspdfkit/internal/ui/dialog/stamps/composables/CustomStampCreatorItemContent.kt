/*
 * Renders the date and time switches of the custom stamp creator as an object that can be passed
 * wherever a composable `LazyItemScope` lambda is expected. Both switches are controlled by
 * `MutableState` objects owned by the caller, so the same state is shared with the rest of the
 * dialog. Flipping either switch runs one fixed chain. It stores the new flag, then rebuilds the
 * stamp text from both flags, then builds a fresh preview item. That item is built from the
 * selected size, the preview text, that new stamp text and the base `item`.
 */
package com.pspdfkit.internal.ui.dialog.stamps.composables

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pspdfkit.R
import com.pspdfkit.annotations.stamps.StampPickerItem
import modifiers.withTestTag

/**
 * Date and time switches of the custom stamp creator. Toggling either switch rebuilds
 * the stamp text and the previewed stamp item.
 */
internal class CustomStampCreatorItemContent(
    private val colors: StampColors,
    private val dateSwitchState: MutableState<Boolean>,
    private val textState: MutableState<String>,
    private val context: Context,
    private val timeSwitchState: MutableState<Boolean>,
    private val itemState: MutableState<StampPickerItem?>,
    private val sizeState: MutableIntState,
    private val previewTextState: MutableState<String>,
    private val item: StampPickerItem,
) :
    @Composable
    LazyItemScope.() -> Unit {
    /**
     * Lays out a padded column with one row per switch. `Arrangement.SpaceBetween` pushes each
     * label to the left edge and its switch to the right edge.
     */
    @Composable
    private fun ItemContent() {
        Column(modifier = Modifier.padding(horizontal = 10.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(stringResource(R.string.pspdf__date_switch))
                // The `Switch` keeps no checked value of its own. It shows whatever `checked` each
                // composition passes in, so a toggle only becomes visible through the state change
                // made in `onDateSwitchChanged`. Only the checked thumb and track take
                // `colors.switchColor`; the unchecked look keeps the `SwitchDefaults` colours.
                Switch(
                    modifier = Modifier.withTestTag("custom_stamp_date_switch"),
                    checked = isDateSwitchChecked(dateSwitchState),
                    onCheckedChange = { checked ->
                        onDateSwitchChanged(
                            context = context,
                            item = item,
                            dateSwitchState = dateSwitchState,
                            timeSwitchState = timeSwitchState,
                            textState = textState,
                            sizeState = sizeState,
                            previewTextState = previewTextState,
                            itemState = itemState,
                            checked = checked,
                        )
                    },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color(colors.switchColor),
                        checkedTrackColor = Color(colors.switchColor),
                    ),
                )
            }
            // Mirrors the date row. The handler takes the two switch states in the opposite order,
            // but named arguments keep each state bound to the right parameter.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(stringResource(R.string.pspdf__time_switch))
                Switch(
                    modifier = Modifier.withTestTag("custom_stamp_time_switch"),
                    checked = isTimeSwitchChecked(timeSwitchState),
                    onCheckedChange = { checked ->
                        onTimeSwitchChanged(
                            context = context,
                            item = item,
                            timeSwitchState = timeSwitchState,
                            dateSwitchState = dateSwitchState,
                            textState = textState,
                            sizeState = sizeState,
                            previewTextState = previewTextState,
                            itemState = itemState,
                            checked = checked,
                        )
                    },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color(colors.switchColor),
                        checkedTrackColor = Color(colors.switchColor),
                    ),
                )
            }
        }
    }

    /**
     * Handles a date toggle by writing the flag first, then the text, then the preview item. Each
     * later step reads state written by the step before it.
     */
    private fun onDateSwitchChanged(
        context: Context,
        item: StampPickerItem,
        dateSwitchState: MutableState<Boolean>,
        timeSwitchState: MutableState<Boolean>,
        textState: MutableState<String>,
        sizeState: MutableIntState,
        previewTextState: MutableState<String>,
        itemState: MutableState<StampPickerItem?>,
        checked: Boolean,
    ) {
        // The new flag must be stored before the text is built. `createDateTimeText` reads the
        // flag back from `dateSwitchState` instead of using `checked` directly.
        setDateSwitchChecked(dateSwitchState, checked)
        // The text depends on both flags, so turning the date on while the time is already on
        // yields text for both; the time choice is kept.
        setStampText(
            dst = textState,
            text = StampPreviewFactory.createDateTimeText(
                context,
                isDateSwitchChecked(dateSwitchState),
                isTimeSwitchChecked(timeSwitchState),
            ),
        )
        // This must run after `setStampText`, because `getStampText` reads `textState`. In the
        // opposite order, the preview would show the text from before the toggle.
        setPreviewItem(
            dst = itemState,
            item = StampPreviewFactory.createStampItem(
                context,
                getSelectedSize(sizeState),
                getPreviewText(previewTextState),
                getStampText(textState),
                item,
            ),
        )
    }

    /**
     * Time counterpart of `onDateSwitchChanged`, with the same three ordered steps; only the flag
     * written first differs.
     */
    private fun onTimeSwitchChanged(
        context: Context,
        item: StampPickerItem,
        timeSwitchState: MutableState<Boolean>,
        dateSwitchState: MutableState<Boolean>,
        textState: MutableState<String>,
        sizeState: MutableIntState,
        previewTextState: MutableState<String>,
        itemState: MutableState<StampPickerItem?>,
        checked: Boolean,
    ) {
        // Stored before the text is built, so the time flag that is read back below is the new
        // value.
        setTimeSwitchChecked(timeSwitchState, checked)
        setStampText(
            dst = textState,
            text = StampPreviewFactory.createDateTimeText(
                context,
                isDateSwitchChecked(dateSwitchState),
                isTimeSwitchChecked(timeSwitchState),
            ),
        )
        setPreviewItem(
            dst = itemState,
            item = StampPreviewFactory.createStampItem(
                context,
                getSelectedSize(sizeState),
                getPreviewText(previewTextState),
                getStampText(textState),
                item,
            ),
        )
    }

    /**
     * Called when this object is used as lazy item content; the receiver arrives as `scope`, and
     * drawing goes to `ItemContent`.
     */
    @Composable
    override fun invoke(scope: LazyItemScope) {
        ItemContent()
    }
}
