/*
 * Gathers a networking result for each device removal; entries may be null.
 */
package app.station.state

import app.vault.client.VaultNetworkingResult

data class StationDeviceRemovalResults(
    val networkResults: ArrayList<VaultNetworkingResult?>
)
