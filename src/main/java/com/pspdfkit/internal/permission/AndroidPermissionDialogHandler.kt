package com.pspdfkit.internal.permission

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentManager
import app.functions.ActionCallback

/**
 * Handles the Android permission request flow.
 *
 * Uses a [PermissionDialogFragment] that tracks the set of permissions that are required and
 * reports the result to the callback.
 */
internal open class AndroidPermissionDialogHandler(
    private val permissions: Array<String>,
    @StringRes private val rationaleStringRes: Int,
) : PermissionRequester {

    override fun isGranted(permission: String): Boolean {
        return permission in permissions
    }

    @SuppressLint("CommitTransaction")
    override fun requestPermissions(
        context: Context,
        fragmentManager: FragmentManager,
        permissionProvider: PermissionProvider,
        callback: ActionCallback
    ) {
        // When every permission is already held, no fragment is created and the callback reports
        // true at once.
        if (allPermissionsGranted(permissionProvider)) {
            callback.invoke(true)
            return
        }

        // Reuses a fragment already attached under the tag, so repeated requests share one dialog
        // instead of adding a second.
        var dialogFragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG) as PermissionDialogFragment?
        if (dialogFragment == null) {
            dialogFragment = PermissionDialogFragment(permissions)
        }

        // Callback and rationale are set on both reused and new fragments, so the latest caller
        // receives the result.
        dialogFragment.setCallback(callback)
        dialogFragment.setRationaleStringRes(rationaleStringRes)

        val innerDialogFragment = dialogFragment
        val manager = fragmentManager
        // Posting to the main looper defers commitNow until the current main-thread work has
        // finished.
        Handler(Looper.getMainLooper()).post { showRationaleFragment(innerDialogFragment, manager) }
    }

    /**
     * Adds the dialog fragment if it is not added yet and starts the request if it is not already started.
     * @param dialogFragment The fragment to show.
     * @param manager The manager to use for fragment transactions.
     */
    private fun showRationaleFragment(dialogFragment: PermissionDialogFragment?, manager: FragmentManager) {
        if (!dialogFragment!!.isAdded()) {
            // commitNow adds the fragment synchronously, so it is attached before startRequest
            // runs.
            manager.beginTransaction().add(dialogFragment, FRAGMENT_TAG).commitNow()
        }

        // Stops a reused fragment that already has a request in flight from starting a second one.
        if (!dialogFragment.isRequestStarted) {
            dialogFragment.startRequest()
        }
    }

    private fun allPermissionsGranted(permissionProvider: PermissionProvider): Boolean {
        return permissions.all { permissionProvider.hasPermission(it) }
    }

    companion object {
        private const val FRAGMENT_TAG = "com.pspdfkit.internal.permission.AndroidPermissionDialogHandler.FRAGMENT_TAG"
    }
}
