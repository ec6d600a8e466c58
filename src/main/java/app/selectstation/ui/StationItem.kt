package app.selectstation.ui

import androidx.compose.runtime.Composable
import app.selectstation.model.StationUiData
import app.selectstation.model.VaultUiData

/**
 * One selectable station row: VaultItem's row with the station's name above its description;
 * onClick reports the row's index.
 */
@Composable
fun StationItem(
        item: StationUiData,
        index: Int,
        selected: Boolean = false,
        onClick: (Int) -> Unit = {}) =
        VaultItem(VaultUiData(index, item.name, item.description), index, selected, onClick)
