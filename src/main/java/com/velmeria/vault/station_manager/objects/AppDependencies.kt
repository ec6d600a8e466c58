/*
 * Gathers the services the station manager needs behind one interface, so callers ask an
 * AppDependencies instance rather than reaching each singleton directly. Each defaulted member is
 * a getter that is evaluated again on every read, so an implementation can override any single
 * member and keep the rest.
 */
package com.velmeria.vault.station_manager.objects

import android.content.Context
import app.cache.PreferenceStore
import app.cache.StationFileStore
import app.cache.StationFiles
import app.cache.VaultCache2
import app.cache.VaultCacheImpl
import app.response.DefaultResponseParser
import app.station.state.ClientPermissionsManager
import app.station.state.CategoriesManager
import app.station.state.DocLastStateManager
import app.station.state.DocLastStateManagerProvider
import app.station.state.DocumentSessionProvider
import app.station.state.RecentVaultObjects
import app.station.state.RestrictionsProvider
import app.station.state.WarningModeManager
import app.station.sync.StationSyncHandler
import app.station.sync.StationSyncStrategy
import app.storage.KeyValueStore
import app.sync.local.SyncDataSource
import app.vault.auth.AuthManagerHolder
import app.vault.auth.AuthService
import app.vault.client.VaultApi
import app.version.VaultVersionFetcher
import app.version.VaultVersionProvider
import app.version2.EnforcementDateStore
import app.version2.PreferenceEnforcementStore
import com.velmeria.vault.android.ims.core.model.Vault

/**
 * Every member except context, vaultApi, syncDataSource and stationContainer has a default that
 * points at a fixed object. Implementers only have to supply those four.
 */
interface AppDependencies {
    val context: Context
    /**
     * Builds a new VaultCacheImpl on each call, so each call gets its own cache; it uses the
     * context argument, not the context property.
     */
    fun createRequestHandler(vault: Vault, context: Context): VaultCache2 {
        return VaultCacheImpl(vault, context)
    }
    val vaultApi: VaultApi
    val responseParser: DefaultResponseParser
        get() = DefaultResponseParser
    val syncDataSource: SyncDataSource
    val stationDeviceRepository: StationDeviceRepository
        get() = StationDeviceManager
    val clientPermissionsManager: ClientPermissionsManager
        get() = AccessCheck
    /**
     * getInstance() runs on every read; AppGlobals reads this once in its initializer to choose
     * the API version for its client.
     */
    val authService: AuthService
        get() = AuthManagerHolder.getInstance()
    val documentStore: StationFileStore
        get() = StationFiles
    val versionFetcher: VaultVersionFetcher
        get() = VaultVersionProvider
    /**
     * Calls AppServiceProvider.appService on every read and holds no reference.
     */
    val recentVaultObjects: RecentVaultObjects
        get() = AppServiceProvider.appService
    val categoriesManager: CategoriesManager
        get() = StationDocumentCategories
    val restrictionsProvider: RestrictionsProvider
        get() = AppRestrictionsConfig
    /**
     * Mutable and without a default, so the implementer must provide storage for it and assign it
     * before anything reads it.
     */
    var stationContainer: DocumentSessionProvider
    val docLastStateManager: DocLastStateManager
        get() = DocLastStateManagerProvider.getInstance()
    val warningModeManager: WarningModeManager
        get() = ConfigProvider.config
    val preferences: KeyValueStore
        get() = PreferenceStore
    val stationSyncStrategy: StationSyncStrategy
        get() = StationSyncHandler
    val enforcementDateStore: EnforcementDateStore
        get() = PreferenceEnforcementStore
}
