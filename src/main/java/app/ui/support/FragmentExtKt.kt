/*
 * Routes a fragment's back presses, while composed, through the navigation history helper.
 */
package app.ui.support

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.velmeria.vault.station_manager.NavHistory

@Composable
fun Fragment.HandleBackPressed() {
    BackHandler {
        // requireContext throws if the fragment is detached.
        NavHistory.navigateBack(findNavController(), requireContext())
    }
}
