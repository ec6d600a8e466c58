/*
 * Builds the warning-mode manager from AppGlobals' restrictions provider and preferences on first
 * access to config, then returns that single instance.
 */
package com.velmeria.vault.station_manager.objects

import app.station.state.WarningModeManager
import app.station.state.WarningModeManagerImpl

object ConfigProvider {
    private val configHolder = lazy {
        WarningModeManagerImpl(
            AppGlobals.restrictionsProvider,
            AppGlobals.preferences,
        )
    }
    val config: WarningModeManager
        get() = configHolder.value
}
