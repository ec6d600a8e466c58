/*
 * Switches sync between a foreground scheduler, a background scheduler and the sync service. The
 * locked start and stop run in viewModelScope under one Mutex, so a start waits until an earlier
 * stop has finished.
 */
package com.velmeria.vault.station_manager.components.library.sync

import syncing.BackgroundSyncScheduler
import syncing.SyncScheduler
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velmeria.vault.station_manager.objects.AppDependencies
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SyncViewModel(
    private val appComps: AppDependencies,
    private val foregroundSyncScheduler: SyncScheduler,
    private val backgroundSyncScheduler: BackgroundSyncScheduler
) : ViewModel() {
    private val syncLock = Mutex()

    fun stopSync() {
        // Hands sync over to the background scheduler and ends any sync the service is running,
        // without taking the lock.
        foregroundSyncScheduler.stop()
        backgroundSyncScheduler.start()
        SyncService.stopService2(appComps)
    }

    fun stopSyncWithLock() {
        viewModelScope.launch {
            syncLock.withLock {
                foregroundSyncScheduler.stop()
                // Suspends while holding the lock, so a following runSyncWithLock waits until
                // this stop completes.
                backgroundSyncScheduler.awaitStop()
            }
        }
    }

    fun runSyncWithLock() {
        viewModelScope.launch {
            syncLock.withLock {
                // Both schedulers are started under the lock, after any stop that is still
                // pending.
                foregroundSyncScheduler.start()
                backgroundSyncScheduler.start()
            }
        }
    }

    /** The foreground polling ends with the activity that it ran for. */
    override fun onCleared() {
        foregroundSyncScheduler.stop()
    }
}
