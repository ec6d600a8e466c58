/*
 * Captures a date together with the current app and vault versions.
 */
package app.station.state

import app.version2.Version
import java.util.Date

data class VersionEnforcementFlowDC(
    val date: Date,
    val currentAppVersion: Version,
    val currentVaultVersion: Version
)
