package app.stations

import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.objects.Station
import app.result.Outcome
import error.display.StationManagerError

/**
 * The vault side of the picker: the version/permission check and the vault's active stations.
 */
interface VaultStationSource {
    suspend fun getStations(vault: Vault): Outcome<List<Station>, StationManagerError>

    suspend fun fetchStationsForVault(vault: Vault): Outcome<Unit, StationManagerError>
}
