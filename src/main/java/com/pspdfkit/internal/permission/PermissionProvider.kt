package com.pspdfkit.internal.permission

import android.content.Context

/**
 * Represents state permission provider abstraction.
 */
internal interface PermissionProvider {

    /**
     * Checks if permission has already been granted.
     */
    fun hasPermission(permission: String): Boolean

    /**
     * Checks if permission is requested within the app's manifest.
     */
    fun isPermissionDeclared(requiredPermission: String): Boolean

    companion object {

        /**
         * Creates a permission source.
         *
         * @param context the context to use for creating the permission provider
         * @return A permission source.
         */
        @JvmStatic
        fun create(context: Context): PermissionProvider {
            // The provider keeps only the application context, so passing an Activity here does
            // not keep that Activity referenced.
            return ContextPermissionProvider(context)
        }
    }
}
