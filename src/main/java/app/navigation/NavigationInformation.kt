package app.navigation

import android.content.Context
import com.velmeria.vault.android.ims.core.model.Vault
import com.velmeria.vault.station_manager.objects.Station

/**
 * Information necessary for all navigation
 * @param navigationDestination        Destination of navigation
 * @param vault                        Current selected vault
 * @param context                      Current running context
 * @param docListNavigationInformation Information for use when navigating to document list activity
 * @param viewerNavigationInformation  Information for use when navigating to viewer activity
 */
data class NavigationInformation(
    val navigationDestination: NavigationDestination,
    val vault: Vault,
    val station : Station? = null,
    val context: Context,
    val docListNavigationInformation: DocListNavigationInformation? = null,
    val viewerNavigationInformation: ViewerNavigationInformation? = null
)
