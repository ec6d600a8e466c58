/*
 * Answers two questions against the application context: whether a permission is granted now, via
 * ContextCompat.checkSelfPermission, and whether the manifest requests it, by scanning package
 * info fetched with GET_PERMISSIONS.
 */
package com.pspdfkit.internal.permission

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.pspdfkit.utils.PackageManagerExtensions

/**
 * A normal state permission provider that checks the permission status against the linked context.
 */
internal class ContextPermissionProvider(context: Context) : PermissionProvider {

    /**
     * Keeping the application context instead of the passed one avoids holding on to an activity
     * context.
     */
    private val appContext = context.applicationContext

    override fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED

    override fun isPermissionDeclared(requiredPermission: String): Boolean {
        try {
            val packageManager = appContext.packageManager
            val packageName = appContext.packageName
            val packageInfo =
                PackageManagerExtensions.getSupportPackageInfo(packageManager, packageName, PackageManager.GET_PERMISSIONS)
            // A package that requests no permissions gives a null array, which counts as not
            // declared.
            val requestedPermissions = packageInfo.requestedPermissions ?: return false

            for (permission in requestedPermissions) {
                if (permission == requiredPermission) {
                    return true
                }
            }
        } catch (ignored: PackageManager.NameNotFoundException) {
        }

        // Reached when no entry matches or the lookup throws NameNotFoundException, so a failed
        // lookup reports false.
        return false
    }
}
