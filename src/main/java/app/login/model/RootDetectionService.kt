package app.login.model

import android.os.Build
import java.io.File

interface RootDetectionService {
    fun isRooted(): Boolean
}

/** A device counts as rooted when its build is test-signed or an su binary is installed. */
object DeviceRootDetection : RootDetectionService {
    private val suPaths = listOf(
        "/system/bin/su",
        "/system/xbin/su",
        "/sbin/su",
        "/system/app/Superuser.apk",
        "/data/local/xbin/su",
        "/data/local/bin/su",
    )

    override fun isRooted(): Boolean =
        Build.TAGS?.contains("test-keys") == true || suPaths.any { File(it).exists() }
}
