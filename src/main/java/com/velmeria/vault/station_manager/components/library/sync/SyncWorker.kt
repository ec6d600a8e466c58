/*
 * Runs a background sync as a WorkManager coroutine worker, and only when SyncTimeStore reports
 * that the sync is overdue. The worker passes its stop check to SyncManager.launchSync, and on
 * Android 12 and above it logs why the worker was stopped.
 */
package com.velmeria.vault.station_manager.components.library.sync

import android.content.Context
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.common.withCurrentVaultAndStationSuspend
import com.velmeria.vault.station_manager.objects.AppDependencies
import com.velmeria.vault.station_manager.objects.SyncManager
import com.velmeria.vault.station_manager.objects.SyncTimeStore
import syncing.StopReason
import galnotro.GalnoTro

class SyncWorker(
    val appComps: AppDependencies,
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    /**
     * Passed to launchSync as a function reference, so each call reads the current isStopped value
     * and the sync can see a stop that WorkManager asks for.
     */
    private fun getIsStopped(): Boolean {
        return isStopped
    }

    override suspend fun doWork(): Result {
        try {
            withCurrentVaultAndStationSuspend(appComps.context) { vault, station ->
                if (SyncTimeStore.isSyncOverdue(appComps)) {
                    SyncManager.launchSync(
                        appComps,
                        vault,
                        station,
                        appComps.context,
                        ::getIsStopped
                    )
                }
            }
            // Returns success whether or not a sync ran; an exception from the sync is not caught
            // and leaves doWork after the finally block.
            return Result.success()
        } finally {
            // stopReason is read only from API 31 (Android 12) up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // -256 means the worker was not stopped
                if (stopReason != -256) {
                    GalnoTro.logDebug("Sync was stopped. Stop Reason: ${StopReason(stopReason)}")
                }
            }
        }
    }
}
