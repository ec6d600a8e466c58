package app.station.upload

import android.content.Context
import app.cache.AppFileHelperData
import app.cache.FileHelper
import app.cache.StationCleanup
import app.cache2.VaultDocument
import app.network.NetworkClock
import app.sync.ActivityListHelper
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.objects.AppDependencies
import com.velmeria.vault.station_manager.objects.StationStorage
import com.velmeria.vault.station_manager.objects.stationManagerActivityDataClass.StationManagerActivityDataClass
import galnotro.GalnoTro

/**
 * [StationDataUploader] facilitates the data upload verification.
 * This class provides common methods to create the StationManagerActivity data class and verifies the vault data is not null.
 */
abstract class StationDataUploader {
    var vault: Vault? = null

    /**
     * Must be assigned before createActivityDataClass runs, or reading it throws
     * UninitializedPropertyAccessException; hasVaultObject checks this first.
     */
    lateinit var vaultObject: VaultDocument

    /**
     * Runs the station cleanup for the current vault.
     */
    suspend fun uploadVaultData(context: Context) {
        StationCleanup.clearStationState(vault, context)
    }

    /**
     * Builds an activity and the corresponding file data
     */
    suspend fun uploadActivityData(
        context: Context,
        appDependencies: AppDependencies
    ): SMActivityDCAndAppFileData? {
        // File data is created even when the activity is null; wrapActivityData then returns null.
        val result = createActivityDataClass(context, appDependencies)
        return wrapActivityData(
            result,
            FileHelper.createHelperData(context, appDependencies)
        )
    }

    /**
     * [createActivityDataClass] is a preparation method to create the Activity for the documents.
     * The Activity data class contains information about the uploaded data, like station id, time stamp etc..
     */
    suspend fun createActivityDataClass(
        context: Context,
        appDependencies: AppDependencies
    ): StationManagerActivityDataClass? {
        // A missing station, vault or device each returns null without logging.
        val station = StationStorage.loadStation(context)
        if (station == null) {
            return null
        }
        //checking if we have vault object null or not
        val currentVault = vault
        if (currentVault == null) {
            return null
        }
        val device =
            appDependencies.stationDeviceRepository.buildStationDevice(appDependencies, currentVault, station.id, context)
        if (device == null) {
            return null
        }
        val currentTimeMillis = NetworkClock.currentTime()
        val docId = vaultObject.documentId
        val vaultDocumentId = vaultObject.vaultDocumentId
        val majorVersion = vaultObject.majorVersion
        val minorVersion = vaultObject.minorVersion
        // The device id is passed as the session id.
        val session_id = device.id
        val station_id = station.id
        return FileHelper.createActivityData(currentTimeMillis,
            vaultDocumentId,
            majorVersion,
            minorVersion,
            docId,
            session_id,
            station_id)
    }

    /**
     * Checks the initialization of the StationDataUploader obtained vault document object.
     */
    fun hasVaultObject() = ::vaultObject.isInitialized

    /**
     * Logs and returns null instead of throwing when vaultObject was never assigned.
     */
    fun getInitializedVaultObject() =
        if (hasVaultObject()) vaultObject else {
            GalnoTro.logDebug("developer you did not initialize vaultObject in MediaViewModel")
            null
        }

    /**
     * Pre-upload verifications to confirm activity is ready to be uploaded
     */
    fun isUploadAllowed(enabled: Boolean, context: Context) =
        enabled && ActivityListHelper.isActivityCreateEnabled(context)

    /** Wraps the activity and file data, or returns null if either is missing. */
    fun wrapActivityData(
        smadc: StationManagerActivityDataClass?,
        appFileData: AppFileHelperData?
    ): SMActivityDCAndAppFileData? {
        // The activity is checked first, so when both are null only this message is logged.
        if (smadc == null) {
            GalnoTro.logDebug("Attempting to write null smActivityDC to disk")
            return null
        }
        if (appFileData == null) {
            GalnoTro.logDebug("Attempting to write smActivityDC to disk with insufficient information")
            return null
        }
        return SMActivityDCAndAppFileData(smActivityDC = smadc, appFileData = appFileData)
    }
}
