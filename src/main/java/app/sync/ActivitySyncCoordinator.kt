package app.sync

import android.content.Context
import app.cache.AppFileHelperData
import app.cache.FileHelper
import app.station.upload.SMActivityDCAndAppFileData
import com.velmeria.vault.station_manager.objects.AppDependencies
import error.display.StationManagerError
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object ActivitySyncCoordinator {
    private val mutex = Mutex()

    /**
     * Locking on the object serializes the read, append and save of the stored list, so concurrent
     * enqueues, and the upload's removal of its batch, cannot overwrite each other's changes.
     */
    @Synchronized
    fun enqueueActivities(smActivityDCAndAppFileData: SMActivityDCAndAppFileData,
                          appComps: AppDependencies) {
        val existingActivities = FileHelper.copyList(appComps.documentStore.loadActivityData(smActivityDCAndAppFileData.appFileData)).toMutableList()

        ActivityListHelper.addActivityIfUnderLimit(existingActivities, smActivityDCAndAppFileData, appComps)
    }

    @Synchronized
    fun discardAppFile(appFileHelperData: AppFileHelperData, appComps: AppDependencies) {
        ActivityListHelper.deleteAppFile(appFileHelperData, appComps)
    }

    suspend fun syncActivities(context: Context,
                               appComps: AppDependencies): StationManagerError? = mutex.withLock {
        ActivityUploader.uploadPendingActivities(context, appComps)
    }
}
