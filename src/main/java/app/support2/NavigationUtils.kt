package app.support2

import androidx.navigation.NavController

object NavigationUtils {
    // True when the controller's current destination is one of the given ids.
    fun isAtDestination(controller: NavController, destinationIds: Set<Int>): Boolean =
        controller.currentDestination?.id in destinationIds
}
