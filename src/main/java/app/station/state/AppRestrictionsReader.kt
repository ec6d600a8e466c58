/*
 * Reads the app's managed configuration restrictions as a Bundle through the platform
 * RestrictionsManager system service.
 */
package app.station.state

import android.content.Context
import android.content.RestrictionsManager
import android.os.Bundle

fun getAppRestrictionsBundle(context: Context) : Bundle {
    val restrictionsManager =
        context.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager

    return restrictionsManager.applicationRestrictions
}
