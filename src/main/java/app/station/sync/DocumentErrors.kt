/*
 * Builds station manager errors that share one fixed error code and category, with the caller's
 * text attached as the response message.
 */
package app.station.sync

import app.response.ErrorCategory
import com.velmeria.vault.station_manager.errors.VaultStationManagerError
import error.display.StationManagerError

/**
 * Station document errors.
 */
object DocumentErrors {

    fun createError(details: String): StationManagerError {
        val stationManagerError =
            StationManagerError(
                VaultStationManagerError(203008),
                ErrorCategory.category()
            )
        stationManagerError.putResponseMessage(details)
        return stationManagerError
    }
}
