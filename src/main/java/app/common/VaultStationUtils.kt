/*
 * Loads the stored vault and station and runs the handler only when both are present. Otherwise it
 * logs an info line through GalnoTro and skips the handler. The two variants share the same check,
 * one for plain code and one for suspend code.
 */
package app.common

import android.content.Context
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.objects.StationStorage
import com.velmeria.vault.station_manager.objects.Station
import com.velmeria.vault.station_manager.objects.VaultStorage
import galnotro.GalnoTro

internal inline fun withCurrentVaultAndStation(context: Context, handler: (Vault, Station) -> Unit) {
    val vault = VaultStorage.loadVault(context)
    val station = StationStorage.loadStation(context)

    // Both loads run before this check, so the station is still loaded even when the vault is
    // missing.
    if (vault != null && station != null) {
        handler(vault, station)
    } else {
        GalnoTro.logInfo("No Current Vault or Station")
    }
}

/**
 * Because the function is inline, the suspend handler runs inside the caller's coroutine.
 */
internal suspend inline fun withCurrentVaultAndStationSuspend(context: Context, handler: suspend (Vault, Station) -> Unit) {
    val vault = VaultStorage.loadVault(context)
    val station = StationStorage.loadStation(context)

    if (vault != null && station != null) {
        handler(vault, station)
    } else {
        GalnoTro.logInfo("No Current Vault or Station")
    }
}
