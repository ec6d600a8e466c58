/*
 * Application entry point that, on creation, stores itself for static access, initializes the
 * vault client and other singletons, starts background loading on the process lifecycle scope, and
 * tracks the foreground activity. It also supplies WorkManager with a worker factory through
 * Configuration.Provider. The companion object exposes the stored application, its context and the
 * tracked activity to code outside any Android component.
 */
package com.velmeria.vault.station_manager

import worker.WorkScheduler
import worker.AppWorkerFactory
import app.cache.AlertDialogManager
import app.cache.CacheFieldDefinitions
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.work.Configuration
import androidx.work.DelegatingWorkerFactory
import app.documents3.LibraryViewModel
import app.crypto.KeyStoreManager
import app.station.state.DocumentSession
import app.station.state.RequestHeaders
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import galnotro.GalnoTro
import client.VaultClient
import app.session.AppConfig
import com.velmeria.vault.station_manager.objects.AppGlobals

class DocViewerApp : Application(), Configuration.Provider {

    override fun onCreate() {
        super.onCreate()
        // This must run first, because applicationInstance and context throw until this assignment
        // has happened.
        application = this

        // Initialize VaultClient with a valid context and AppConfig
        val context = applicationContext // Retrieve the application context
        val appConfig = AppConfig.Builder().apply {
            applicationId = "com.velmeria.vault.station_manager"
        }.build()

        VaultClient.initialize(context, appConfig)

        val lifecycleOwner = ProcessLifecycleOwner.get()

        // Both loads run on the IO dispatcher at the same time as the rest of onCreate, so later
        // steps cannot rely on them having finished.
        lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            AppGlobals.stationDeviceRepository.loadStationDevices()
        }

        lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            LibraryViewModel.getInstance().refresh()
        }

        AppGlobals.stationContainer = DocumentSession.create()
        CacheFieldDefinitions.resources = context.resources

        GalnoTro.initialize(context, false, RequestHeaders, KeyStoreManager.getGlobalKey(context))

        WorkScheduler.start()

        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                currentActivity = activity
            }

            override fun onActivityStarted(activity: Activity) {
                currentActivity = activity
            }

            override fun onActivityResumed(activity: Activity) {
                currentActivity = activity
            }

            // Cleared on pause and set again by the next created, started or resumed activity, so
            // it is null between one activity pausing and another appearing; stop and destroy
            // leave it unchanged.
            override fun onActivityPaused(activity: Activity) {
                currentActivity = null
            }

            override fun onActivityStopped(activity: Activity) {
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityDestroyed(activity: Activity) {
            }
        })

        lifecycleOwner.lifecycle.addObserver(AlertDialogManager())
    }

    override val workManagerConfiguration: Configuration get() {
        // A new delegating factory is built on each access, with AppWorkerFactory as its only
        // added delegate.
        val workerFactory = DelegatingWorkerFactory()
        workerFactory.addFactory(AppWorkerFactory(AppGlobals.Companion))
        return Configuration.Builder()
            .setWorkerFactory(workerFactory)
            .build()
    }

    companion object {
        private var application: Application? = null
        var currentActivity: Activity? = null
            private set

        val context: Context
            get() = applicationInstance.applicationContext

        /**
         * Because of the non-null assertion, reading this before onCreate throws a
         * NullPointerException.
         */
        val applicationInstance: Application
            get() = application!!
    }
}
