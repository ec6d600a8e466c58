/*
 * Creates the recent-objects store from AppGlobals.preferences on first access to appService, then
 * returns that same instance on every later access.
 */
package com.velmeria.vault.station_manager.objects

import app.station.state.RecentObjectsStore
import app.station.state.RecentVaultObjects

object AppServiceProvider {
    private val serviceHolder = lazy { RecentObjectsStore(AppGlobals.preferences) }

    val appService: RecentVaultObjects
        get() = serviceHolder.value
}
