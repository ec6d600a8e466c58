/*
 * Lays out two step labels, one for choosing a vault and one for choosing a station, and makes the
 * label that matches vaultSelected bold with the primary color. A custom multi-content measure
 * policy centres each label on a fixed fraction of the display width, not of the width the layout
 * is given.
 */
package stepindicator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velmeria.vault.station_manager.R
import app.theme.AppTheme

@Composable
fun StepLabelRow(vaultSelected: Boolean, modifier: Modifier = Modifier) {
    val selectedStyle =
        AppTheme.typography.body.copy(fontWeight = FontWeight.Bold)
    val unselectedStyle =
        AppTheme.typography.body
    val selectedColor = AppTheme.colors.textPrimary
    val unselectedColor = AppTheme.colors.textSecondary

    val context = LocalContext.current

    val measurePolicy =
        MultiContentMeasurePolicy { measurablesList, constraints ->
            val screenWidth = context.resources.displayMetrics.widthPixels
            val halfWidth = screenWidth / 3
            // Each label can be at most a third of the display width and can shrink to fit its
            // text. Height limits pass through unchanged.
            val childConstraints = constraints.copy(minWidth = 0, maxWidth = halfWidth)

            // measurablesList holds one list per entry in contents, in the same order, so index 0
            // is the vault label and index 1 is the station label. The !! throws if the layoutId
            // is not found.
            val vaultMeasurable =
                measurablesList[0].find { it.layoutId == "chooseVault" }!!
            val vaultPlaceable = vaultMeasurable.measure(childConstraints)
            val stationMeasurable =
                measurablesList[1].find { it.layoutId == "chooseStation" }!!
            val stationPlaceable = stationMeasurable.measure(childConstraints)

            // Compute positions
            val vaultX = halfWidth - vaultPlaceable.width / 2
            // Centres the labels on one third and two thirds of the display width. At 1080 px, a
            // 200 px vault label starts at 360 - 100 = 260 and a 240 px station label starts at
            // 720 - 120 = 600.
            val stationX =
                screenWidth * 2 / 3 - stationPlaceable.width / 2
            val height =
                maxOf(vaultPlaceable.height, stationPlaceable.height)
            // Takes the full incoming max width and the height of the taller label, with both
            // labels top-aligned at y = 0.
            layout(constraints.maxWidth, height) {
                vaultPlaceable.place(vaultX, 0)
                stationPlaceable.place(stationX, 0)
            }
        }

    Row(
        modifier =
        modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        horizontalArrangement =
        Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        Layout(
            contents =
            listOf<@Composable () -> Unit>(
                {
                    // When vaultSelected is true, this label is bold and uses the primary color
                    // while the station label uses the regular style and secondary color. False
                    // swaps them.
                    Text(
                        text = stringResource(R.string.str_choose_vault),
                        color =
                        if (vaultSelected) selectedColor else unselectedColor,
                        modifier = Modifier.layoutId("chooseVault"),
                        style =
                        if (vaultSelected) selectedStyle else unselectedStyle,
                    )
                },
                {
                    Text(
                        text = stringResource(R.string.str_choose_station),
                        color =
                        if (!vaultSelected) selectedColor else unselectedColor,
                        modifier = Modifier.layoutId("chooseStation"),
                        style =
                        if (!vaultSelected) selectedStyle else unselectedStyle,
                    )
                },
            ),
            measurePolicy = measurePolicy,
        )
    }
}
