package app.stations

import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.objects.Station
import app.result.Outcome
import error.display.StationManagerError

/**
 * The station device side of the picker: the device id and the switch to another vault/station.
 */
interface StationDeviceSource {
    suspend fun selectVault(vault: Vault, station: Station, previousVault: Vault?): Outcome<Unit, StationManagerError>

    fun getDeviceId(): Outcome<String, StationManagerError>
}
