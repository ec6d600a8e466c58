/*
 * Clears the diagnostics folder in the app cache each time navigation lands anywhere other than
 * the diagnostics screen.
 */
package app.support2

import com.velmeria.vault.station_manager.R
import android.content.Context
import android.os.Bundle
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import java.io.File

class DiagnosticsCleanupListener(private val context: Context) : NavController.OnDestinationChangedListener {

    companion object

    /**
     * Nothing is cleared until this is called with the app's NavController.
     */
    fun register(navController: NavController) {
        navController.addOnDestinationChangedListener(this)
    }

    override fun onDestinationChanged(controller: NavController, destination: NavDestination, arguments: Bundle?) {
        // Cached diagnostics files are removed while away from the diagnostics screen
        if (NavigationUtils.isAtDestination(controller, setOf(R.id.nav_diagnostics))
            .not()
        ) {
            File(context.cacheDir, "diagnostics").deleteRecursively()
        }
    }
}
