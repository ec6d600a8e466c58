package app.stations

import android.content.Context
import app.cache.StationCleanup
import app.result.Outcome
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.errors.VaultStationManagerError
import com.velmeria.vault.station_manager.objects.AppDependencies
import com.velmeria.vault.station_manager.objects.Station
import com.velmeria.vault.station_manager.objects.StationDeviceRepository
import error.display.StationManagerError

/**
 * StationDeviceSource backed by the app dependencies and the station device repository
 *
 * @property appComps The app dependency object, also used for the context
 * @property stationDeviceManager The station device repository that provides the device name
 *
 */
class DefaultStationDeviceSource(private val appComps: AppDependencies, private val stationDeviceManager: StationDeviceRepository): StationDeviceSource {
    override suspend fun selectVault(vault: Vault, station: Station, previousVault: Vault?): Outcome<Unit, StationManagerError> {
        // The context comes from appComps, the same object passed to the cleanup.
        val context: Context = appComps.context
        // The cleanup result is the only signal. Null means success, and any error is returned
        // unchanged as the failure.
        val error = StationCleanup.handleStationChange(appComps, vault, station, previousVault, context)
        return if (error != null) Outcome.Failure(error) else Outcome.Success(Unit)
    }

    override fun getDeviceId(): Outcome<String, StationManagerError> {
        val deviceId = stationDeviceManager.getDeviceId(appComps.context)
        return if (null != deviceId) {
            Outcome.Success(deviceId)
        } else {
            // A null device name becomes failure 203020, with no fallback identifier.
            Outcome.Failure(StationManagerError(VaultStationManagerError(203020), "com.velmeria.station_manager.error.station_device_domain"))
        }
    }
}
