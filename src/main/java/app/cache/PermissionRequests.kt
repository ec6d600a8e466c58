/*
 * Asks for one runtime permission only when it is not already granted. The answer arrives at the
 * activity's onRequestPermissionsResult with the given request code.
 */
package app.cache

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

abstract class PermissionRequests {
    companion object {
        fun requestIfMissing(permission: String, requestCode: Int, activity: Activity, context: Context) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(permission),
                    requestCode
                )
        }
    }
}
