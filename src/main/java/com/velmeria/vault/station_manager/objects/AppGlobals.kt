/*
 * Provides the app-wide AppDependencies implementation as the companion object of an abstract
 * class, so AppGlobals can be passed wherever AppDependencies is expected. It overrides only the
 * four required members and keeps every other default.
 */
package com.velmeria.vault.station_manager.objects

import android.content.Context
import app.cache.PreferenceStore
import app.station.state.DocumentSessionProvider
import app.sync.local.SyncDataSource
import app.sync.local.SyncDataSourceFactory
import app.vault.client.VaultApi
import app.vault.client.VaultApiClient
import com.velmeria.vault.station_manager.DocViewerApp

abstract class AppGlobals {
    companion object : AppDependencies {
        /**
         * Must be assigned before its first read, or Kotlin throws
         * UninitializedPropertyAccessException.
         */
        override lateinit var stationContainer: DocumentSessionProvider

        private val appContext: Context = DocViewerApp.context
        private val appComponent: SyncDataSource
        private val dataStore: VaultApi

        /**
         * Runs once, on first access to the companion, and builds the sync source and API client
         * then.
         */
        init {
            // read only for its side effects
            clientPermissionsManager
            PreferenceStore.init(appContext)
            appComponent = SyncDataSourceFactory.newBuilder(appContext, true).build()
            // The client is created once with the version authService reports at this moment;
            // later version changes do not reach it.
            dataStore = VaultApiClient(authService.getApiVersion())
        }

        override val context: Context
            get() = appContext
        override val syncDataSource: SyncDataSource
            get() = appComponent
        override val vaultApi: VaultApi
            get() = dataStore
    }
}
