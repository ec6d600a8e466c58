package com.pspdfkit.internal.permission

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.fragment.app.FragmentManager
import com.pspdfkit.R
import app.functions.ActionCallback

/**
 * Represents permission requester abstraction.
 */
internal interface PermissionRequester {

    /**
     * Checks if permission is granted.
     */
    fun isGranted(permission: String): Boolean

    /**
     * Request permissions.
     *
     * @param context  the context to use for requesting permissions
     * @param fragmentManager Used to show dialog (if needed)
     * @param permissionProvider Used to check if permission is already granted before presenting dialog
     * @param callback the callback to use to notify the result
     */
    fun requestPermissions(
        context: Context,
        fragmentManager: FragmentManager,
        permissionProvider: PermissionProvider,
        callback: ActionCallback
    )

    /**
     * Permission requester factory.
     */
    companion object PermissionRequesterFactory {
        /**
         * Create a new permission requester for the local storage permission flow.
         */
        fun createLocalStorageRequester(): PermissionRequester = AndroidPermissionDialogHandler(
            // Android Q and above doesn't need WRITE_EXTERNAL_STORAGE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Only read access is requested here, so read access alone counts as fully granted
                // and the dialog is skipped.
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            } else {
                // Below Q both entries must be granted to skip the dialog; if either is missing,
                // the dialog fragment is built with the whole array.
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                )
            },
            R.string.pspdf__permission_rationale_local_access_denied_permanently,
        )

        /**
         * Create a new permission requester for the record audio permission flow.
         */
        fun createRecordAudioRequester(): PermissionRequester = AndroidPermissionDialogHandler(
            arrayOf(Manifest.permission.RECORD_AUDIO),
            R.string.pspdf__permission_rationale_record_audio_denied_permanently,
        )
    }
}
