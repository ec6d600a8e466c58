/*
 * Runs one document sync per start command as an Android service, shown in the foreground while it
 * works. The companion's startService starts the service only when no sync is in progress, and
 * logs and reports to Crashlytics any failure to start it. onStartCommand enters the foreground
 * first, then launches SyncManager.launchSync on an IO coroutine and removes the notification once
 * the sync returns. onDestroy stops the sync and removes the notification, so stopping the service
 * also ends a running sync. refreshAfterCleared clears the stored sync times before starting a
 * sync.
 */
package com.velmeria.vault.station_manager.components.library.sync

import syncing.ForegroundNotifier
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.common.DeviceStateReporter
import app.common.withCurrentVaultAndStation
import com.velmeria.vault.station_manager.objects.AppDependencies
import com.velmeria.vault.station_manager.objects.AppGlobals
import com.velmeria.vault.station_manager.objects.SyncManager
import com.velmeria.vault.station_manager.objects.SyncTimeStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import galnotro.GalnoTro

class SyncService : Service() {
    /**
     * The sync coroutine runs here on the IO dispatcher, so onStartCommand returns at once while
     * the sync goes on.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private val binder = LocalBinder()

    inner class LocalBinder : Binder() {
        // The service reads its context and dependencies through this binder even when nothing is
        // bound to it.
        val appComps: AppDependencies = AppGlobals
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    override fun onDestroy() {
        stopForegroundSync()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs before the sync is launched, because the service is started with
        // startForegroundService, which expects startForeground to be called soon after.
        startForegroundSync()
        withCurrentVaultAndStation(binder.appComps.context) { vault, station ->
            scope.launch {
                SyncManager.launchSync(binder.appComps, vault, station, binder.appComps.context)
                // Clean up foreground once sync completes
                ForegroundNotifier.dismiss()
                stopForeground(STOP_FOREGROUND_REMOVE)
            }
        }
        // Use START_NOT_STICKY to prevent Android from restarting the service when
        // killed (e.g. by a background OOM).
        return START_NOT_STICKY
    }

    private fun startForegroundSync() {
        // When the notifier is suppressed, no notification is shown, but the sync below still
        // runs.
        if (ForegroundNotifier.isSuppressed()) return
        startForeground(
            ForegroundNotifier.NOTIFICATION_ID,
            ForegroundNotifier.buildNotification(this).build()
        )
    }

    private fun stopForegroundSync() {
        // Ends the sync that onStartCommand launched, so the work does not outlive the service.
        SyncManager.stopSync()
        ForegroundNotifier.dismiss()
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    companion object {
        fun startService(appComps: AppDependencies) {
            withCurrentVaultAndStation(appComps.context) { _, _ ->
                if (!SyncManager.syncInProgressState.value) {
                    Intent(
                        appComps.context.applicationContext,
                        SyncService::class.java
                    ).apply {
                        action = "SYNC_START"
                    }.also { intent ->
                        try {
                            // This call can throw, for example when the system does not let the
                            // app start a foreground service from the background, so the error is
                            // caught here.
                            appComps.context.applicationContext.startForegroundService(intent)
                        } catch (exception: Exception) {
                            GalnoTro.logDebug("Failed to start foreground service: ${exception.message}")
                            // The device state goes both to the debug log and to Crashlytics, to
                            // help explain why the start failed.
                            GalnoTro.logDebug(DeviceStateReporter(appComps.context).describeState())
                            FirebaseCrashlytics.getInstance().apply {
                                log("Failed to start foreground service: ${exception.message}")
                                log(DeviceStateReporter(appComps.context).describeState())
                                recordException(exception)
                            }
                        }

                    }
                }
            }
        }

        /**
         * Clears the stored sync times, so the sync counts as due, and starts a sync (the invalid
         * state resync).
         */
        fun refreshAfterCleared(appComps: AppDependencies) {
            SyncTimeStore.clearSyncTimes(appComps.context)
            startService(appComps)
        }

        /**
         * Asks the system to stop the service, which leads to onDestroy and so to
         * SyncManager.stopSync.
         */
        fun stopService2(appComps: AppDependencies) {
            Intent(
                appComps.context.applicationContext,
                SyncService::class.java
            ).apply {
                action = "SYNC_STOP"
            }.also { intent ->
                appComps.context.applicationContext.stopService(intent)
            }
        }
    }
}
