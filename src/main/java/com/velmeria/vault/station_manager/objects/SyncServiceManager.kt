/*
 * Runs a sync when the app moves between background and foreground. When the app stops and both a
 * session and a station are found, it takes a partial wake lock for up to 10 minutes and starts a
 * stop-type sync. When the app starts, it releases that lock if still held, starts a start-type
 * sync and logs an app-opened event. The two callbacks share the wakeLock field, and isFirstLaunch
 * becomes false after the first start.
 */
package com.velmeria.vault.station_manager.objects

import android.content.Context
import android.os.PowerManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.velmeria.vault.station_manager.DocViewerApp
import com.velmeria.vault.station_manager.analytics.Analytics
import java.util.concurrent.TimeUnit

class SyncServiceManager : LifecycleObserver {
    private var isFirstLaunch = true
    private var wakeLock: PowerManager.WakeLock? = null

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onBackground() {
        // Both checks must pass, so without a session or a station no lock is taken and no
        // background sync starts.
        if (AppServices.get().session() != null &&
            StationLookup.find(DocViewerApp.getInstance()) != null
        ) {
            //hold a wakelock after going to background
            wakeLock = (DocViewerApp.getInstance().getSystemService(Context.POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    DocViewerApp.getInstance().packageName + ":synch_wake_lock")?.apply {
                    // The timeout frees the lock on its own if the app never returns to the
                    // foreground.
                    acquire(TimeUnit.MINUTES.toMillis(10))
                }

            SyncManager.startSync(DocViewerApp.getInstance(), SyncManager.stopType())
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onForeground() {
        // Releasing a lock that is not held throws, so check first. The lock is held until the
        // next start or for at most 10 minutes.
        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
        }

        SyncManager.startSync(DocViewerApp.getInstance(), SyncManager.startType())

        // The AppInMemory flag is "No" only for the first start handled by this instance; every
        // later start reports "Yes".
        Analytics.trackEvent(
            "App Opened",
            "StationManager.AppOpened",
            mapOf("AppInMemory" to if (isFirstLaunch) "No" else "Yes")
        )

        isFirstLaunch = false
    }
}
