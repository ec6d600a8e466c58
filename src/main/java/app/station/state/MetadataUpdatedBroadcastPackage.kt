/*
 * Bundles a vault and a station for a metadata-updated broadcast.
 */
package app.station.state

import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.objects.Station

data class MetadataUpdatedBroadcastPackage(val vault: Vault, val station: Station)
