/*
 * Navigation targets: the library for a chosen vault and station, or the previous screen.
 */
package station.select

import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.objects.Station

sealed interface NavigationEvent {
    data class NavToLibrary(val vault: Vault, val station: Station) : NavigationEvent
    data object NavToPreviousScreen: NavigationEvent
}
