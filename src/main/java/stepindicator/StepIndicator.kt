/*
 * Draws the station picker's header: a label row that marks whether the vault step is current,
 * over a progress bar between back and next arrow buttons. The arrows only pass their clicks to
 * the caller's onPrev and onNext.
 */
package stepindicator

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.theme.AppTheme
import app.ui.support.withTestTag
import station.select.SelectStep

/**
 * The picker's header: the two step labels above the progress bar, between a back and a next
 * arrow.
 */
@Composable
fun StepIndicator(
    currentStep: SelectStep,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        // vaultSelected is true only on VaultStep, so StationStep and FinalStep give the same
        // label row.
        StepLabelRow(vaultSelected = currentStep == SelectStep.VaultStep)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The test tags let UI tests find the two arrows.
            IconButton(onClick = onPrev, modifier = Modifier.withTestTag("PrevButton")) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = AppTheme.colors.accent)
            }
            // The bar gets the count of all three steps and the current step's ordinal;
            // StationStep, for example, is 1 of 3. weight(1f) gives the bar the width the arrows
            // leave.
            StepBar(
                steps = SelectStep.entries.size,
                currentStep = currentStep.ordinal,
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = onNext, modifier = Modifier.withTestTag("NextButton")) {
                Icon(Icons.AutoMirrored.Filled.ArrowForward, null, tint = AppTheme.colors.accent)
            }
        }
    }
}
