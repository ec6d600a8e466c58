package app.station.upload

import app.cache.AppFileHelperData
import com.velmeria.vault.station_manager.objects.stationManagerActivityDataClass.StationManagerActivityDataClass

/**
 * Simple wrapper class for StationManagerActivityDataClass and corresponding file data
 */
data class SMActivityDCAndAppFileData (
    val smActivityDC: StationManagerActivityDataClass,
    val appFileData: AppFileHelperData
)
