/*
 * Declares how the app finds, registers, updates, removes and reads the station_device__v record
 * of this device. The suspending members do the remote work and hand back an error, a result or
 * nothing. getDeviceId, getStationDevice and buildStationDevice work without a coroutine and may
 * return null. Most calls take the app dependencies, the vault and a context explicitly rather
 * than holding them.
 */
package com.velmeria.vault.station_manager.objects

import android.content.Context
import com.velmeria.vault.android.ims.core.model.Vault
import device.DeviceInfo
import error.display.StationManagerError
import app.station.state.StationDeviceResult
import model.StationDeviceResults

/**
 * The station_device__v record of this device: its id discovery, registration on the server, and
 * the local copy. Implemented by StationDeviceManager.
 */
interface StationDeviceRepository {
    /**
     * Not suspending, so callers can read the id outside a coroutine; the result may be null.
     */
    fun getDeviceId(context: Context): String?

    suspend fun registerStationDevice(
        appComps: AppDependencies,
        vault: Vault,
        currentStationId: String,
        context: Context
    ): StationManagerError?

    suspend fun updateRemoteStationDevice(
        errors: List<StationManagerError?>?,
        appComps: AppDependencies,
        vault: Vault,
        context: Context,
        deviceInfo: DeviceInfo
    ): StationDeviceResult

    /**
     * Unlike register and refresh, this returns a StationDeviceResults value rather than a
     * nullable error.
     */
    suspend fun removeRemoteStationDevice(
        appComps: AppDependencies,
        vault: Vault,
        context: Context
    ): StationDeviceResults

    suspend fun loadStationDevices()

    suspend fun refreshStationDevice(
        appComps: AppDependencies,
        vault: Vault,
        context: Context
    ): StationManagerError?

    fun getStationDevice(appComps: AppDependencies, context: Context): StationDevice?

    fun buildStationDevice(
        appComps: AppDependencies, vault: Vault, stationId: String, context: Context
    ): StationDevice?
}
