package app.buildinfo

import com.velmeria.vault.station_manager.objects.AppGlobals

/** Reads the version name of the installed package. */
class DefaultBuildConfig : BuildConfigContract {
    override val versionName: String
        get() {
            val context = AppGlobals.context
            return context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
        }
}
