package app.login.model

import android.content.Context
import android.content.pm.ApplicationInfo

interface BuildTypeProvider {
    fun isDebugBuild(): Boolean
}

/** Debug means the installed package is marked debuggable. */
fun BuildTypeProvider(context: Context): BuildTypeProvider = object : BuildTypeProvider {
    override fun isDebugBuild(): Boolean =
        (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
}
